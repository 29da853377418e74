/*
 * Wraps Bluetooth RFCOMM, TCP socket and HTTP operations in static helpers that catch IOException,
 * print its stack trace and report failure as null or false instead of throwing. For a device link
 * a caller creates a socket, connects it, gets its streams, then exchanges messages with
 * writeAndReadBytes, which writes a request and polls for the reply within a time limit. The HTTP
 * helpers download a URL into an internal file, fetch a URL as text, or post an internal file as a
 * multipart form. Callers must check each returned value, since failures never reach them as
 * exceptions.
 */
package app.common;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.UUID;

public abstract class ConnectionUtils {
    /**
     * Only creates the socket; it is not connected, and its streams cannot be used, until
     * connectBluetoothSocket succeeds. Returns null if creation fails.
     */
    public static BluetoothSocket openRfcommSocket(BluetoothDevice device, UUID uuid) {
        try {
            return device.createRfcommSocketToServiceRecord(uuid);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void closeBluetoothSocket(BluetoothSocket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks until the connection is made or fails; false stands for any IOException, so the cause
     * is not reported.
     */
    public static boolean connectBluetoothSocket(BluetoothSocket socket) {
        try {
            socket.connect();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static InputStream getBluetoothInputStream(BluetoothSocket socket) {
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void closeInputStream(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects up to desiredBytes within timeout milliseconds by polling available, reading only
     * what is already buffered and sleeping 10 ms between empty polls. The limit is checked only
     * at the top of each pass, so one sleep can run past it. Returns null when nothing arrived,
     * otherwise an array trimmed to the bytes read: asking for 8 bytes when 5 arrive in time gives
     * a 5-byte array, so callers must check its length.
     */
    public static byte[] readBytesWithTimeout(InputStream inputStream, int timeout, int desiredBytes) {
        long startTime = System.currentTimeMillis();
        byte[] buffer = new byte[desiredBytes];
        int bytesRead = 0;

        try {
            while (bytesRead < desiredBytes) {
                if (System.currentTimeMillis() - startTime >= timeout) {
                    break;
                }

                int availableBytes = inputStream.available();

                if (availableBytes > 0) {
                    // Capping at both the bytes still wanted and the bytes available keeps the
                    // read inside the buffer and asks only for data that can be read without
                    // blocking.
                    int bytesToRead = Math.min(desiredBytes - bytesRead, availableBytes);
                    bytesRead += inputStream.read(buffer, bytesRead, bytesToRead);
                } else {
                    CommonUtils.sleepQuietly(10);
                }
            }
        } catch (IOException e) {
            // An IOException ends collection but still returns any bytes gathered before it.
            e.printStackTrace();
        }

        if (bytesRead == 0) {
            return null;
        }
        
        return Arrays.copyOfRange(buffer, 0, bytesRead);
    }

    public static void closeOutputStream(OutputStream outputStream) {
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flushing makes the bytes leave any buffering before the caller starts waiting for a reply.
     */
    public static boolean writeBytes(OutputStream outputStream, byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void closeTcpSocket(Socket tcpSocket) {
        try {
            tcpSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * timeout is in milliseconds as Socket.connect takes it, where zero means wait without limit.
     */
    public static boolean connectTcpSocket(Socket tcpSocket, InetSocketAddress address, int timeout) {
        try {
            tcpSocket.connect(address, timeout);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static InputStream getTcpInputStream(Socket tcpSocket) {
        try {
            return tcpSocket.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static OutputStream getTcpOutputStream(Socket tcpSocket) {
        try {
            return tcpSocket.getOutputStream();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Streams the response body into an internal file in 16 KB chunks; returns false if the file
     * cannot be opened, the URL is malformed or any read or write fails.
     */
    public static boolean downloadFile(String urlString, String fileName, Context context) {
        FileOutputStream fout = CommonUtils.openInternalFileOutput(fileName, context);
        if (fout == null) {
            return false;
        }
        
        boolean success = false;
        HttpURLConnection urlConnection = null;
        
        try {
            urlConnection = (HttpURLConnection) (new URL(urlString)).openConnection();
            InputStream in = urlConnection.getInputStream();
            
            byte[] buffer = new byte[16384];
            int bytesRead = 0;
            
            do {
                bytesRead = in.read(buffer);
                if (bytesRead > 0) {
                    fout.write(buffer, 0, bytesRead);
                }
            } while (bytesRead > 0);
            
            // Closing before success is set keeps the finally block from closing the stream a
            // second time.
            CommonUtils.flushAndCloseStream(fout);
            success = true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (!success) {
                CommonUtils.flushAndCloseStream(fout);
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        return success;
    }

    /**
     * null means either the write failed or no reply bytes arrived within the limit; the two cases
     * are not told apart.
     */
    public static byte[] writeAndReadBytes(InputStream inputStream, OutputStream outputStream, byte[] data, int timeout,
                                           int desiredBytes) {
        boolean dataSent = writeBytes(outputStream, data);
        if (dataSent) {
            return readBytesWithTimeout(inputStream, timeout, desiredBytes);
        }
        return null;
    }

    /**
     * Every line, the last included, ends with CRLF in the result; on failure the text read so far
     * is returned, an empty string if nothing was read.
     */
    public static String httpGetText(String urlString) {
        StringBuilder result = new StringBuilder();
        HttpURLConnection urlConnection = null;
        
        try {
            urlConnection = (HttpURLConnection) (new URL(urlString)).openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            
            String line;
            while ((line = reader.readLine()) != null) {
                result.append(line).append("\r\n");
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        return result.toString();
    }

    /**
     * Posts the internal file as one multipart/form-data part named uploaded_file and returns true
     * only for an HTTP 200 response.
     */
    public static boolean uploadFile(String urlString, String fileName, Context context) {
        FileInputStream fileInputStream = CommonUtils.openInternalFileInput(fileName, context);
        if (fileInputStream == null) {
            return false;
        }
        
        HttpURLConnection urlConnection = null;
        DataOutputStream dataOutputStream = null;
        String boundary = "*****";
        String crlf = "\r\n";
        String dash = "--";
        boolean success = false;
        
        try {
            urlConnection = (HttpURLConnection) (new URL(urlString)).openConnection();
            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod("POST");
            urlConnection.setRequestProperty("Connection", "Keep-Alive");
            urlConnection.setRequestProperty("ENCTYPE", "multipart/form-data");
            urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            urlConnection.setRequestProperty("uploaded_file", fileName);
            
            dataOutputStream = new DataOutputStream(urlConnection.getOutputStream());
            // Body layout: boundary line, part header, blank line, file bytes, CRLF, then the
            // boundary closed with trailing dashes; the boundary must match the Content-Type
            // header.
            dataOutputStream.writeBytes(dash + boundary + crlf);
            dataOutputStream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\"; filename=\"" + fileName + "\"" + crlf);
            dataOutputStream.writeBytes(crlf);
            
            int maxBufferSize = 1048576;
            // Chunk size follows available, capped at 1 MiB: a 2.5 MiB file goes out as 1048576,
            // 1048576 and 524288 bytes, then available is 0, the read asks for 0 bytes and returns
            // 0, ending the loop. An empty file sends only the boundaries.
            int bytesAvailable = fileInputStream.available();
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            while (bytesRead > 0) {
                dataOutputStream.write(buffer, 0, bytesRead);
                bytesAvailable = fileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            }
            
            dataOutputStream.writeBytes(crlf);
            dataOutputStream.writeBytes(dash + boundary + dash + crlf);
            
            // getResponseCode completes the request, so the whole body must be written before this
            // call.
            int responseCode = urlConnection.getResponseCode();
            fileInputStream.close();
            dataOutputStream.flush();
            dataOutputStream.close();
            
            if (responseCode == HttpURLConnection.HTTP_OK) {
                success = true;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            CommonUtils.closeStream(fileInputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        
        return success;
    }
}
