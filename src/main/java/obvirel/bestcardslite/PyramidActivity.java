/*
 * Runs a Pyramid game screen whose setting is a single Integer and whose statistics are a
 * TwoPlayerScores. Both are loaded from "pyramid.dat" in the files directory in onCreate and saved
 * there in onDestroy. The setting value is used as cursor, an index into the scores, bids and
 * tricks arrays, where scores counts games played. New settings come back from
 * PyramidSettingsActivity on request code 1 and are passed to the surface view.
 */
package obvirel.bestcardslite;

import app.cards.BaseGameActivity;
import app.cards.TwoPlayerScores;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class PyramidActivity extends BaseGameActivity {
	/**
	 * Its arrays are indexed by the Integer setting that is stored in cursor.
	 */
	public TwoPlayerScores statistics = null;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameName = "pyramid";
		ObjectInputStream in = null;
		
		try {
			in = new ObjectInputStream(new FileInputStream(new File(getFilesDir(), gameName + ".dat")));
			// Settings are read before statistics, matching the write order in onDestroy. A
			// missing or unreadable file is logged and leaves the defaults below.
			settings = in.readObject();
			statistics = (TwoPlayerScores)in.readObject();
			
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) { e.printStackTrace(); }
		}

		// The default setting is 0, and cursor is set from the setting so the statistics start on
		// the current setting.
		if (settings == null) settings = 0;		
		if (statistics == null) statistics = new TwoPlayerScores();		
		
		statistics.cursor = (Integer)settings;
		
		setContentView(R.layout.pyramid_activity_layout);		
		engine = (PyramidSurfaceView)findViewById(R.id.game_surfaceview);
		engine.setSettingsCopy(settings);
	}
	
	@Override
	public final void onDestroy() {
		ObjectOutputStream out = null;
		try {
			// The file is rewritten on each destroy. A write failure is logged, and
			// super.onDestroy still runs.
			out = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(), gameName + ".dat")));
			out.writeObject(settings);
			out.writeObject(statistics);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try { if (out != null) out.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		
		super.onDestroy();
	}	

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			// The setting arrives as an int extra, and a missing extra gives 0.
			settings = intent.getIntExtra("settings_intent_data", 0);
			engine.setSettingsCopy(settings);
		}
	}
	
	@Override
	public final void openSettings() {
		Intent intent = new Intent(getApplicationContext(), PyramidSettingsActivity.class);
		intent.putExtra("settings_intent_data", (Integer)settings);
		startActivityForResult(intent, 1);
	}
	
	@Override
	public final void openStatistics() {
		Intent intent = new Intent(getApplicationContext(), PyramidStatisticsActivity.class);
		intent.putExtra("statistics_intent_data", statistics);
		startActivity(intent);
	}

	@Override
	public final void onGameWon(Object settings, int score) {
		statistics.cursor = (Integer)settings;
		// bids counts wins and tricks holds the best score for the setting. The first win stores
		// its score directly, then later wins keep the maximum. The increment must come after this
		// check.
		if (statistics.bids[statistics.cursor] > 0) statistics.tricks[statistics.cursor] = 
				Math.max(statistics.tricks[statistics.cursor], score);
		else statistics.tricks[statistics.cursor] = score;		
		
		statistics.bids[statistics.cursor]++;		
	}

	@Override
	public final void onNewGame(Object settings) {
		// onNewGame and onRetry both count one played game in scores for the reported setting.
		statistics.cursor = (Integer)settings;
		statistics.scores[statistics.cursor]++;
	}

	@Override
	public final void onRetry(Object settings) {
		statistics.cursor = (Integer)settings;		
		statistics.scores[statistics.cursor]++;
	}

	@Override
	public final void layoutButtons() {
		// buttonsUnsized makes the sizing below run only once.
		if (!buttonsUnsized) return;
		buttonsUnsized = false;
		
		Button button = (Button)findViewById(R.id.menu_button);
		sizeMenuButton(button);
		
		Button undoButton = (Button)findViewById(R.id.undo_button);
		sizeWideButton(undoButton);
		// With a surface 800 px wide and an undo button 120 px wide, this is 400 - 80 = 320. The
		// text views below get a pixel size (unit 0) of four fifths of the menu button height, so
		// 48 for a 60 px button.
		int undoMargin = engine.getWidth()/2 - undoButton.getWidth()*2/3;
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)undoButton.getLayoutParams();
		params.setMargins(0, 0, undoMargin, 0);
		
		((TextView)findViewById(R.id.timeShower)).setTextSize(0, button.getLayoutParams().height*4/5);
		((TextView)findViewById(R.id.bonusShower)).setTextSize(0, button.getLayoutParams().height*4/5);

		// With the example above and an original left margin of 10, bonusShower gets a left margin
		// of 800 + 10 - 320 = 490.
		params = (RelativeLayout.LayoutParams)findViewById(R.id.bonusShower).getLayoutParams();
		int leftMargin = params.leftMargin;
		// Moves bonusShower right by the surface width minus undoMargin, offset from its original
		// left margin.
		params.setMargins(engine.getWidth() + leftMargin - undoMargin, 0, 0, 0);
		((TextView)findViewById(R.id.scoreShower)).setTextSize(0, button.getLayoutParams().height*4/5);
		
		button = (Button)findViewById(R.id.newgame_button);
		sizeButton(button);
		params = (RelativeLayout.LayoutParams)button.getLayoutParams();
		Button menuButton = (Button)findViewById(R.id.menu_button);
		// A 100 px button with a 60 px menu button gets a bottom margin of 100 - 60 + 20 = 60.
		params.setMargins(0, 0, 0, button.getHeight() - menuButton.getHeight() + 20);
		
		button = (Button)findViewById(R.id.retry_button);
		sizeButton(button);
		params = (RelativeLayout.LayoutParams)button.getLayoutParams();
		params.setMargins(0, 0, 0, 20);
		button = (Button)findViewById(R.id.settings_button);
		sizeButton(button);
		params = (RelativeLayout.LayoutParams)button.getLayoutParams();
		// The settings button's bottom margin is its own height plus 20, for example 120 for a 100
		// px button.
		params.setMargins(0, 0, 0, button.getHeight() + 20);
		button = (Button)findViewById(R.id.statistic_button);
		sizeButton(button);
		params = (RelativeLayout.LayoutParams)button.getLayoutParams();
		params.setMargins(0, 0, 0, 20);		
		button = (Button)findViewById(R.id.help_button);
		sizeButton(button);
		params = (RelativeLayout.LayoutParams)button.getLayoutParams();
		params.setMargins(0, 0, 0, 20);				
	}

	@Override
	public final void openHelp() {
		Intent intent = new Intent(getApplicationContext(), BaseHelpActivity.class);
		intent.putExtra("help_intent_data", R.string.pyramid_help);
		startActivity(intent);
	}	
}
