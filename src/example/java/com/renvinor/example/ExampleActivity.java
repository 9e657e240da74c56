package com.renvinor.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.renvinor.MapView;
import com.renvinor.components.Components;
import com.renvinor.components.ImmutableMapPos;
import com.renvinor.geometry.Marker;
import com.renvinor.projections.EPSG3857;
import com.renvinor.rasterlayers.TMSMapLayer;
import com.renvinor.style.MarkerStyle;
import com.renvinor.vectorlayers.MarkerLayer;

/**
 * A map as an app builds it: a TMS base layer whose URL is the "tiles_url" setting (an intent
 * extra), a marker layer with one marker, a focus and a zoom.
 */
public class ExampleActivity extends Activity {
	public static final String TILES_URL = "tiles_url";

	MapView mapView;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The map view is built in code and becomes the content view only after its layers, focus
		// and zoom are set.
		mapView = new MapView(this);
		mapView.setComponents(new Components());

		final EPSG3857 projection = new EPSG3857();
		// The base URL comes from the intent; getStringExtra gives null when the extra is missing.
		mapView.getLayers().setBaseLayer(new TMSMapLayer(projection, 0, 18, 0, getIntent().getStringExtra(TILES_URL), "/", ".png"));

		final MarkerLayer markerLayer = new MarkerLayer(projection);
		// A plain 32 x 32 opaque red square serves as the pin bitmap.
		final Bitmap pin = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);
		pin.eraseColor(0xffff0000);
		markerLayer.add(new Marker(new ImmutableMapPos(2755560, 8276000), null,
				MarkerStyle.builder().setBitmap(pin).setSize(0.5f).build(), null));
		mapView.getLayers().addLayer(markerLayer);

		// Tallinn
		mapView.setFocusPoint(2755560, 8276000);
		mapView.setZoom(3.0f);
		setContentView(mapView);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Mapping starts in onStart and stops in onStop, so culls and touch handling run only
		// while the activity is started.
		mapView.startMapping();
	}

	@Override
	protected void onStop() {
		// Stopped before super.onStop, the reverse of the start order.
		mapView.stopMapping();
		super.onStop();
	}
}
