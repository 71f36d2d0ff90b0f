package com.garlevex.remixamo.djterbaru;

import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() {
        AppHost host = new AppHost();
        ActivityController<Audio567650> controller = host.launch(null);
        Audio567650 screen = controller.get();
        System.out.println("Toolbar: " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(0, 0); list.layout(0, 0, 1080, 1920);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println(((TextView) list.getChildAt(i)).getText());
        }
        System.out.println(((TextView) screen.findViewById(R.id.track_title)).getText());
    }
}
