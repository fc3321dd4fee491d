/*
 * The program's start on this machine: Robolectric is the Android host. It serves MediaStore with
 * the stand-in fed from a folder of pictures, runs PhotoWidget with window focus frame by frame,
 * plays a list of typed actions and after each writes a PNG of the screen and prints the intents
 * the program started and the toasts it showed. Run it with the command in the README.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;

import com.sonyericsson.advancedwidget.photo.PhotoWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.media.MediaStoreStub;

@RunWith(RobolectricTestRunner.class)
public class PhotoWidgetStart {
    private ActivityController<PhotoWidget> mController;
    private File mOut;
    private int mStep;
    private int mToasts;
    private Bitmap mScreen;

    @Test
    public void run() throws Exception {
        File photos = new File(System.getProperty("photos", "photos"));
        mOut = new File(System.getProperty("out", "screens"));
        if (!photos.isDirectory()) {
            System.out.println("No such folder of pictures: " + photos.getAbsolutePath());
            return;
        }
        mOut.mkdirs();
        MediaStoreStub store = Robolectric.setupContentProvider(MediaStoreStub.class,
                MediaStore.AUTHORITY);
        store.scan(photos);
        mController = Robolectric.buildActivity(PhotoWidget.class).setup();
        mController.windowFocusChanged(true);
        frames(300);
        report("start");
        for (String typed : System.getProperty("actions", "").split(",")) {
            String action = typed.trim();
            if (!action.isEmpty()) {
                play(action);
                frames(150);
                report(action);
            }
        }
        mController.pause().stop().destroy();
    }

    private void play(String action) {
        String[] parts = action.split(":");
        switch (parts[0]) {
            case "drag":
                swipe(Float.parseFloat(parts[1]), 10);
                break;
            case "fling":
                swipe(Float.parseFloat(parts[1]), 2);
                break;
            case "tap":
                swipe(0, 0);
                break;
            case "enter":
                // A D-pad user moves the key focus to the widget first.
                key(KeyEvent.KEYCODE_DPAD_DOWN);
                key(KeyEvent.KEYCODE_ENTER);
                break;
            case "pause":
                mController.windowFocusChanged(false);
                mController.pause().stop();
                break;
            case "resume":
                mController.restart().start().resume();
                mController.windowFocusChanged(true);
                break;
            case "recreate":
                mController.recreate();
                mController.windowFocusChanged(true);
                break;
            case "second":
                Robolectric.buildActivity(PhotoWidget.class).setup();
                break;
            default:
                System.out.println("Unknown action: " + action);
        }
    }

    /** Presses, moves by dy over the given number of frames and lifts, on the widget's centre. */
    private void swipe(float dy, int moves) {
        View widget = widgetView();
        int[] at = new int[2];
        widget.getLocationInWindow(at);
        float x = at[0] + widget.getWidth() / 2f;
        float y = at[1] + widget.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= moves; i++) {
            touch(MotionEvent.ACTION_MOVE, x, y + dy * i / moves);
        }
        touch(MotionEvent.ACTION_UP, x, y + dy);
    }

    private View widgetView() {
        ViewGroup content = mController.get().findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        mController.get().dispatchTouchEvent(event);
        event.recycle();
        frames(1);
    }

    private void key(int keyCode) {
        // Through the window's input stages, as the device sends keys: a D-pad key leaves touch
        // mode and moves the focus.
        ViewRootImpl root = mController.get().getWindow().getDecorView().getViewRootImpl();
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        frames(1);
    }

    /** Lets the looper, the background loading and the views run, one 16 ms frame at a time. */
    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            if (!mController.get().isDestroyed()) {
                draw();
            }
        }
    }

    /** Draws the window into one bitmap, made again only when the window's size changes. */
    private Bitmap draw() {
        View screen = mController.get().getWindow().getDecorView();
        int width = Math.max(1, screen.getWidth());
        int height = Math.max(1, screen.getHeight());
        if (mScreen == null || mScreen.getWidth() != width || mScreen.getHeight() != height) {
            mScreen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        mScreen.eraseColor(0);
        screen.draw(new Canvas(mScreen));
        return mScreen;
    }

    private void report(String action) throws Exception {
        File file = new File(mOut, String.format("%02d-%s.png", mStep++, action.replace(':', '_')));
        try (FileOutputStream out = new FileOutputStream(file)) {
            draw().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(action + ": wrote " + file.getPath());
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null) {
            System.out.println("  started " + intent.getAction() + " data=" + intent.getData()
                    + " type=" + intent.getType());
        }
        if (mToasts < ShadowToast.shownToastCount()) {
            mToasts = ShadowToast.shownToastCount();
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
