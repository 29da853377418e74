/*
 * Reads comma-separated coordinate rows from an internal file into a list of CoordinatePoint
 * objects holding latitude, longitude and depth. Columns default to the first three positions and
 * can be remapped by a header line. Rows that are too short or fail to parse are skipped rather
 * than ending the read.
 */
package com.calrelia.calrelia;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.common.CommonUtils;

public abstract class CoordinateReader
{
    static class CoordinatePoint
    {
        float latitude, longitude, depth;
    }

    /**
     * Returns an untyped list of CoordinatePoint in file order. It is empty when the file cannot
     * be opened, and holds the rows read so far if reading fails.
     */
    static ArrayList readCoordinates(final String upFilePath, Context context)
    {
        ArrayList coordinates = new ArrayList();
        FileInputStream fis = CommonUtils.openInternalFileInput(upFilePath,context);

        if (fis == null)
            return coordinates;

        // Without a header the columns are latitude, longitude, depth in that order.
        int xColumn = 0, yColumn = 1, depthColumn = 2;
        BufferedReader in=null;

        try
        {
            // Stays true until a header is found, so every line up to and including the first one
            // naming latitude or longitude is checked as a header.
            boolean first = true;

            // Both branches decode UTF-8; StandardCharsets exists only from API level 19.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                in = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            else
                in = new BufferedReader(new InputStreamReader(fis, Charset.forName("UTF-8")));

            String line;

            while ((line = in.readLine()) != null)
            {
                line = line.trim();

                if (line.equals(""))
                    continue;

                // an optional header line names the columns
                if (first)
                {
                    String lower = line.toLowerCase();

                    if (lower.contains("latitude") || lower.contains("longitude"))
                    {
                        // Cells must match exactly after lowercasing: "depth,latitude,longitude"
                        // maps latitude to 1, longitude to 2 and depth to 0, while a cell such as
                        // " longitude" with a space matches nothing and keeps its default.
                        String header[] = lower.split(",");

                        for (int i = 0; i < header.length; i++)
                            switch (header[i])
                            {
                                case "latitude":
                                    xColumn = i;
                                    break;

                                case "longitude":
                                    yColumn = i;
                                    break;

                                case "depth":
                                    depthColumn = i;
                                    break;
                            }

                        first = false;
                        continue;
                    }
                }

                String tokens[] = line.split(",");

                // A row needs at least three cells and a cell at every mapped index, so a header
                // putting depth in column 4 requires five cells.
                if (tokens.length < 3 || xColumn >= tokens.length || yColumn >= tokens.length || depthColumn >= tokens.length)
                    continue;

                float x,y,depth;

                try
                {
                    x = Float.parseFloat(tokens[xColumn]);
                    y = Float.parseFloat(tokens[yColumn]);
                    depth = Float.parseFloat(tokens[depthColumn]);
                }
                catch (Exception e)
                {
                    // A bad number drops only this row.
                    e.printStackTrace();
                    continue;
                }

                CoordinatePoint p= new CoordinatePoint();
                p.latitude = x;
                p.longitude = y;
                p.depth = depth;

                coordinates.add(p);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (in != null)
                try
                {
                    // Closing the reader also closes the file stream beneath it.
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
        }

        return coordinates;
    }
}
