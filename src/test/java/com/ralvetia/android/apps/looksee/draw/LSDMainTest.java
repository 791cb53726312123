package com.ralvetia.android.apps.looksee.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvetia.android.apps.looksee.draw.widget.PaintView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LSDMainTest {

    @Test
    public void startShowsCanvasAndToolLabel() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof LSDApp);
        LSDMain main = Robolectric.buildActivity(LSDMain.class).setup().get();

        FrameLayout paintArea = (FrameLayout) main.findViewById(R.id.paint_area);
        assertTrue(paintArea.getChildAt(0) instanceof PaintView);
        TextView tool = (TextView) main.findViewById(R.id.tool_view);
        assertEquals(main.getString(R.string.lbl_tool_fmt, "Draw", ((PaintView) paintArea.getChildAt(0)).getPenSize()), tool.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.hint_overlay).getVisibility());
        assertNotNull(LSDApp.get());

        // The start command: the main screen as a person sees it.
        View decor = main.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        File out = new File("target/screens/main.png");
        out.getParentFile().mkdirs();
        FileOutputStream os = new FileOutputStream(out);
        screen.compress(Bitmap.CompressFormat.PNG, 100, os);
        os.close();
    }
}
