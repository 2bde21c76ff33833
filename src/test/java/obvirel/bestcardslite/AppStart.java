package obvirel.bestcardslite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import app.cards.BaseGameActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs the app under Robolectric as the launcher would and saves
 * pictures of the screens under target/screens. -Dgame=NAME taps that game's tile and opens the
 * game; -Dtouches="x,y;x,y" taps the board at those points before the picture is taken.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        MainActivity menu = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(MainActivity.class), launch).setup().get();
        GameHost.idle();
        System.out.println("Screen: " + GameHost.screenshot(menu, "menu").getAbsolutePath());
        String game = System.getProperty("game", "");
        if (game.isEmpty()) return;
        int index = Arrays.asList(MainActivity.gameNames).indexOf(game);
        menu.findViewById(MainActivity.gameButtonIds[index]).performClick();
        Intent intent = shadowOf(menu).getNextStartedActivity();
        // The system turns the screen for an activity that asks for landscape.
        if (menu.getPackageManager().getActivityInfo(intent.getComponent(), 0).screenOrientation
                == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            RuntimeEnvironment.setQualifiers("+land");
        }
        GameHost host = new GameHost((Class<? extends BaseGameActivity>) Class.forName(intent.getComponent().getClassName()), intent);
        for (String point : System.getProperty("touches", "").split(";")) {
            if (point.isBlank()) continue;
            String[] xy = point.split(",");
            host.tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
        }
        host.screenshot(game);
        System.out.println("Screen: " + new File("target/screens", game + ".png").getAbsolutePath());
        host.finish();
    }
}
