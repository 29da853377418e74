package com.calrelia.calrelia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Map;

import app.common.CommonUtils;

/**
 * The map of the playback panel: draws the loaded tracks' depth hexagons and the position marker
 * around a centre over the span of the sonar range. It draws no map tiles.
 */
public class TrackMapView extends View
{
    /** A hexagon of a track: its corners and the colour of its depth. */
    public static class DepthHexagon
    {
        ArrayList vertices;
        int color;
    }

    /** Span in metres of the range rows 1..4. */
    private static final int[] RANGE_METRES = {100, 300, 1000, 3000};

    private final Map<String, ArrayList<DepthHexagon>> tracks;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    LatLng center = new LatLng(0, 0);
    LatLng marker;
    /** Degrees of latitude and longitude shown across the view. */
    double span;

    public TrackMapView(Context context, Map<String, ArrayList<DepthHexagon>> tracks)
    {
        super(context);
        this.tracks = tracks;
        setBackgroundColor(Color.rgb(224, 238, 246));
        setViewByRange(1);
    }

    public void setViewByRange(int range)
    {
        span = RANGE_METRES[Math.max(1, Math.min(4, range)) - 1] / 111320.0;
        invalidate();
    }

    void setCenter(LatLng point)
    {
        center = point;
        invalidate();
    }

    void setMarker(LatLng point)
    {
        marker = point;
        invalidate();
    }

    boolean isOnScreen(LatLng point)
    {
        return Math.abs(point.latitude - center.latitude) <= span / 2 && Math.abs(point.longitude - center.longitude) <= span / 2;
    }

    private Point toScreen(LatLng point)
    {
        float scale = Math.min(getWidth(), getHeight()) / (float) span;
        return new Point((int) (getWidth() / 2f + (point.longitude - center.longitude) * scale),
                (int) (getHeight() / 2f - (point.latitude - center.latitude) * scale));
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        paint.setStyle(Paint.Style.FILL);
        for (ArrayList<DepthHexagon> track : tracks.values())
            for (DepthHexagon hexagon : track)
            {
                Point[] corners = new Point[hexagon.vertices.size()];
                for (int i = 0; i < corners.length; i++)
                    corners[i] = toScreen((LatLng) hexagon.vertices.get(i));
                paint.setColor(hexagon.color);
                CommonUtils.drawPolygon(canvas, corners, paint);
            }
        if (marker != null)
        {
            Point p = toScreen(marker);
            paint.setColor(Color.RED);
            canvas.drawCircle(p.x, p.y, 8, paint);
        }
    }
}
