package com.prilaren.indie.testing;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (see README): the host's part. Starts the manifest's launcher activity with the
 * real App as a device does (a first launch, or with -Dstart.returning=true a returning user who
 * accepted the agreement), lets the device run, then prints the screen the user sees (activity,
 * dialog, visible texts, view ids) and writes it as a PNG under target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.returning")) {
            AppDriver.startApp();
        } else {
            AppDriver.launch();
        }
        AppDriver.pause(Long.getLong("start.waitMs", 3000L));
        Activity activity = AppDriver.onMain(AppDriver::resumedActivity);
        Dialog dialog = AppDriver.onMain(ShadowDialog::getLatestDialog);
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : activity.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("== screen: ").append(activity.getClass().getName());
        if (screen != activity.getWindow().getDecorView()) {
            out.append(" + dialog ").append(dialog.getClass().getName());
        }
        out.append('\n');
        AppDriver.onMain(() -> describe(screen, activity.getResources(), "  ", out));
        System.out.println(out);
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        View base = activity.getWindow().getDecorView();
        Bitmap bitmap = AppDriver.onMain(() -> draw(base, screen == base ? null : screen));
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    /** The activity's window, and a dialog's window centred over it behind a dim. */
    private static Bitmap draw(View base, View dialog) {
        Bitmap bitmap = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        base.draw(canvas);
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            canvas.translate((base.getWidth() - dialog.getWidth()) / 2f, (base.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        return bitmap;
    }

    private static void describe(View view, Resources res, String indent, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + res.getResourceEntryName(view.getId());
            } catch (Resources.NotFoundException ignored) {
                // a view id made at run time
            }
        }
        String text = view instanceof TextView && ((TextView) view).getText().length() > 0
                ? " \"" + ((TextView) view).getText() + "\"" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            out.append(indent).append(view.getClass().getSimpleName()).append(id).append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), res, indent + "  ", out);
            }
        }
    }
}
