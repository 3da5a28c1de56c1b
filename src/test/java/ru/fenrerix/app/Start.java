package ru.fenrerix.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ru.fenrerix.stubs.AndroidKeyStoreStub;
import ru.fenrerix.stubs.StandInBackend;

/**
 * The start: starts the stand-in backend and points the app at it, launches MainActivity as its
 * host would, prints the texts on its first screen and writes a screenshot to target/start.png.
 * Run with `mvn -B -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {
    @Test public void start() throws Exception {
        AndroidKeyStoreStub.install();
        StandInBackend site = StandInBackend.start();
        System.out.println("Stand-in backend: " + site.address());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.idle();
        View root = Screen.root(activity);
        for (String text : Screen.texts(root)) if (!text.isEmpty()) System.out.println(text);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        site.stop();
    }
}
