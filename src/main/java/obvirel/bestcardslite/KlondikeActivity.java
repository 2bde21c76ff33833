/*
 * Runs a Klondike game screen that stores a four-item settings list and a KlondikeStatistics in
 * "klondike.dat" under the app's files directory, reading both in onCreate and writing both in
 * onDestroy. Settings are edited in KlondikeSettingsActivity and come back through
 * onActivityResult on request code 1, and each new list is passed to the surface view. The game
 * callbacks turn a settings list into a variant index from 0 to 3 and count played games, wins and
 * best scores for that variant.
 */
package obvirel.bestcardslite;

import app.cards.BaseGameActivity;
import app.cards.KlondikeStatistics;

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
import java.util.ArrayList;

public class KlondikeActivity extends BaseGameActivity {
	/**
	 * Its played, won and bestScore arrays are indexed by variant 0 to 3; variant holds the last
	 * variant computed here.
	 */
	public KlondikeStatistics statistics = null;
	
	@SuppressWarnings("unchecked")
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gameName = "klondike";
		ObjectInputStream in = null;
		
		try {
			in = new ObjectInputStream(new FileInputStream(new File(getFilesDir(), gameName + ".dat")));
			// Settings are read before statistics, the same order onDestroy writes them. A missing
			// or unreadable file is logged and leaves the defaults below.
			settings = in.readObject();
			statistics = (KlondikeStatistics)in.readObject();
			
		} catch (IOException | ClassNotFoundException e) {
			e.printStackTrace();
			
		} finally {
			if (in != null) try { in.close(); } catch (IOException e) { e.printStackTrace(); }
		}

		// The default list means one-card deals, classic scoring, save score on and count time on,
		// which maps to variant 2.
		if (settings == null) {
			ArrayList<Integer> defaultSettings = new ArrayList<Integer>(4);
			defaultSettings.add(1);
			defaultSettings.add(1);
			defaultSettings.add(1);
			defaultSettings.add(1);
			settings = defaultSettings;
		}
		ArrayList<Integer> current = (ArrayList<Integer>)settings;

		// For example, index 1 at 1 with index 3 at 0 gives variant 1, and index 1 at 2 gives
		// variant 3 whatever index 3 holds.
		if (statistics == null)
			statistics = new KlondikeStatistics();
		
		// 0: no score, 1: classic without time, 2: classic with time, 3: Vegas
		statistics.variant = current.get(1) == 0 ? 0 : current.get(1) == 1 ? 
							 (current.get(3) > 0 ? 2 : 1) : 3;

		setContentView(R.layout.klondike_activity_layout);		
		engine = (KlondikeSurfaceView)findViewById(R.id.game_surfaceview);
		engine.setSettingsCopy(settings);
	}
	
	@Override
	public final void onDestroy() {
		ObjectOutputStream out = null;
		try {
			// The file is rewritten on each destroy. A write failure is logged, and the activity
			// still goes on to super.onDestroy.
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

	@SuppressWarnings("unchecked")
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 is the one openSettings uses. A result other than RESULT_OK leaves the
		// stored settings unchanged.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			settings = (ArrayList<Integer>)intent.getSerializableExtra("settings_intent_data");
			engine.setSettingsCopy(settings);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void openSettings() {
		Intent intent = new Intent(getApplicationContext(), KlondikeSettingsActivity.class);
		intent.putExtra("settings_intent_data", (ArrayList<Integer>)settings);
		startActivityForResult(intent, 1);
	}
	
	@Override
	public final void openStatistics() {
		Intent intent = new Intent(getApplicationContext(), KlondikeStatisticsActivity.class);
		intent.putExtra("statistics_intent_data", statistics);
		startActivity(intent);
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onGameWon(Object payload, int score) {
		// The variant comes from the payload list, not from the stored settings field.
		ArrayList<Integer> gameSettings = (ArrayList<Integer>)payload;
		statistics.variant = gameSettings.get(1) == 0 ? 0 : gameSettings.get(1) == 1 ? 
						 	 (gameSettings.get(3) > 0 ? 2 : 1) : 3;

		// The first win for a variant stores its score outright, and later wins keep the larger
		// one: 500 and then 300 leaves 500. won is raised only after this check, so the first-win
		// test sees the old count.
		if (statistics.won[statistics.variant] > 0) statistics.bestScore[statistics.variant] = 
			Math.max(statistics.bestScore[statistics.variant], score);
		else statistics.bestScore[statistics.variant] = score;
		
		statistics.won[statistics.variant]++;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onNewGame(Object payload) {
		ArrayList<Integer> gameSettings = (ArrayList<Integer>)payload;
		statistics.variant = gameSettings.get(1) == 0 ? 0 : gameSettings.get(1) == 1 ? 
			 	  			 (gameSettings.get(3) > 0 ? 2 : 1) : 3;
		// A new deal and a retried deal both count as a played game for the current variant.
		statistics.played[statistics.variant]++;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void onRetry(Object payload) {
		ArrayList<Integer> gameSettings = (ArrayList<Integer>)payload;
		statistics.variant = gameSettings.get(1) == 0 ? 0 : gameSettings.get(1) == 1 ? 
		 	  				 (gameSettings.get(3) > 0 ? 2 : 1) : 3;
		statistics.played[statistics.variant]++;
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

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)undoButton.getLayoutParams();
		// With a surface 800 px wide and an undo button 120 px wide, the right margin is 400 - 80
		// = 320. The two text views after this line get a pixel size (unit 0) of four fifths of
		// the menu button height, so 48 for a 60 px button.
		params.setMargins(0, 0, engine.getWidth()/2 - undoButton.getWidth()*2/3, 0);
		
		((TextView)findViewById(R.id.timeShower)).setTextSize(0, button.getLayoutParams().height*4/5);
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
		intent.putExtra("help_intent_data", R.string.klondike_help);
		startActivity(intent);
	}	
}
