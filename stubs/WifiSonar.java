package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a Wi-Fi sonar: a small TCP server that sends a frame of 256 echo bytes (surface
 * first, over 0..80 m) every 100 ms to each client, with the bottom echo at the depth it is given.
 * Run: java stubs/WifiSonar.java PORT DEPTH_METRES
 */
public class WifiSonar implements Runnable
{
    private final ServerSocket server;
    private final byte[] frame = new byte[256];

    public WifiSonar(int port, float depthMetres) throws IOException
    {
        server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        int bottom = Math.min(248, (int) (depthMetres / 80 * 256));
        for (int i = bottom; i < bottom + 8; i++)
            frame[i] = (byte) 0xff;
        new Thread(this).start();
    }

    public void run()
    {
        while (!server.isClosed())
            try
            {
                final Socket client = server.accept();
                new Thread(() -> send(client)).start();
            }
            catch (IOException e)
            {
                return;
            }
    }

    private void send(Socket client)
    {
        try (Socket socket = client; OutputStream out = socket.getOutputStream())
        {
            while (!server.isClosed())
            {
                out.write(frame);
                out.flush();
                Thread.sleep(100);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // the client went away
        }
    }

    public void close() throws IOException
    {
        server.close();
    }

    public static void main(String[] args) throws IOException
    {
        new WifiSonar(Integer.parseInt(args[0]), Float.parseFloat(args[1]));
        System.out.println("Wi-Fi sonar on 127.0.0.1:" + args[0] + ", bottom at " + args[1] + " m");
    }
}
