/*
 * Starts PhotoWidget activities under Robolectric and checks the size of the widget view they add,
 * that window focus and pause reach that view, that a second instance is turned away, and how the
 * config file gains and loses widget entries. Each test starts from reset_test, and tearDown
 * destroys every activity the test started unless it is already destroyed.
 */
package com.sonyericsson.advancedwidget.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.advancedwidget.framework.AdvWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PhotoWidgetTest {
    /**
     * Every controller that start() built, so tearDown can destroy the ones a test left running.
     */
    private final List<ActivityController<PhotoWidget>> mStarted =
            new ArrayList<ActivityController<PhotoWidget>>();
    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        AdvWidget.reset_test(mContext, true);
    }

    @After
    public void tearDown() {
        for (ActivityController<PhotoWidget> controller : mStarted) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    private ActivityController<PhotoWidget> start() {
        ActivityController<PhotoWidget> controller = Robolectric.buildActivity(PhotoWidget.class);
        mStarted.add(controller);
        return controller.setup();
    }

    private WidgetView widgetView(PhotoWidget activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WidgetView is the first child of the first child of the content view.
        return (WidgetView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private String config() throws Exception {
        return new String(Files.readAllBytes(configFile().toPath()), "UTF-8");
    }

    private File configFile() {
        // The config file that widget entries are written to, read back as UTF-8 by config().
        return new File(mContext.getDir("files", 0), "config");
    }

    @Test
    public void widgetViewIsAddedAtItsSpanSize() {
        PhotoWidget activity = start().get();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        View view = widgetView(activity);
        // Four of four columns wide and two of five rows high; on a 480 by 800 screen that gives
        // 480 and 320, with each product taken before the integer division.
        assertEquals(4 * dm.widthPixels / 4, view.getLayoutParams().width);
        assertEquals(2 * dm.heightPixels / 5, view.getLayoutParams().height);
    }

    @Test
    public void windowFocusAndPauseReachTheWidgetView() {
        ActivityController<PhotoWidget> controller = start();
        WidgetView view = widgetView(controller.get());
        assertFalse(view.mFocused);
        controller.windowFocusChanged(true);
        assertTrue(view.mFocused);
        controller.pause();
        // Pausing clears the focus flag even though the window never lost focus.
        assertFalse(view.mFocused);
        controller.resume();
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        // After resume, the flag comes back only with a fresh gain of focus.
        assertTrue(view.mFocused);
    }

    @Test
    public void secondInstanceIsRefusedWithAToast() {
        start();
        PhotoWidget second = start().get();
        assertEquals(mContext.getString(R.string.photo_widget_one_instance),
                ShadowToast.getTextOfLatestToast());
        assertTrue(second.isFinishing());
        // The refused instance adds no widget id, so one id remains.
        assertEquals(1, AdvWidget.getWidgetIds().size());
    }

    @Test
    public void configEntryIsWrittenOnCreateDroppedOnDestroyAndReadBack() throws Exception {
        ActivityController<PhotoWidget> first = start();
        String firstId = AdvWidget.getWidgetIds().iterator().next().toString();
        // The file as it stands while the first widget is live, kept so it can be written back
        // later.
        String leftByDeadProcess = config();
        assertTrue(leftByDeadProcess.contains(firstId));
        first.pause().stop().destroy();
        assertFalse(config().contains(firstId));

        // A process that died with the first widget live left its entry in the file.
        Files.write(configFile().toPath(), leftByDeadProcess.getBytes("UTF-8"));
        // With false here, where setUp passes true, the next start is expected to keep the
        // restored entry beside its own.
        AdvWidget.reset_test(mContext, false);
        start();
        String secondId = AdvWidget.getWidgetIds().iterator().next().toString();
        assertTrue(config().contains(firstId));
        assertTrue(config().contains(secondId));
    }
}
