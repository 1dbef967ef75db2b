package com.example.driver_app;

import android.content.Context;

import androidx.core.content.ContextCompat;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Polyline;

import java.util.List;

/** Draws a trip's route on the map: straight segments through its points, in order, one route at a time. */
public class RouteManager {
    private final MapView mapView;
    private final Context context;
    private Polyline route;

    public RouteManager(MapView mapView, Context context) {
        this.mapView = mapView;
        this.context = context;
    }

    public void showRoute(List<GeoPoint> points) {
        if (route != null) {
            mapView.getOverlays().remove(route);
        }
        route = new Polyline(mapView);
        route.setPoints(points);
        route.getOutlinePaint().setColor(ContextCompat.getColor(context, R.color.info_color));
        route.getOutlinePaint().setStrokeWidth(8f);
        mapView.getOverlays().add(route);
        mapView.invalidate();
    }
}
