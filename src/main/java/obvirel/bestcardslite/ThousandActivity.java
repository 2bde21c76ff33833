/*
 * Thousand game screen that owns a settings list (20 integers by default) and a ScoreHistory of
 * played and won counts plus kept scores, both stored in thousand.dat. onCreate reads settings and
 * then statistics, falls back to defaults, and passes the settings to the game surface. onDestroy
 * writes both back in the same order. The settings list goes to the settings screen and comes back
 * through onActivityResult with request code 1.
 */
package obvirel.bestcardslite;

import app.cards.BaseGameActivity;
import app.cards.ScoreHistory;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;

public class ThousandActivity extends BaseGameActivity
{
    /**
     * One default per settings entry, boxed into a fresh list when thousand.dat supplies no
     * settings.
     */
    public static final int[] defaultSettings = {1, 0, 0, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1};

	/**
	 * index counts games played, size counts games won, and entries holds the kept scores.
	 */
	public ScoreHistory statistics = null;

	@Override
	public final void openSettings()
	{
		// Starting next (settings) activity
		Intent settingsIntent = new Intent(getApplicationContext(), ThousandSettingsActivity.class);
		// settings must hold a list here; it is filled from defaults or thousand.dat in onCreate.
		settingsIntent.putExtra("settings_intent_data", (ArrayList) settings);
		// Request code 1 is matched in onActivityResult, which takes the returned list.
		startActivityForResult(settingsIntent, 1);
	}

	@Override
	public final void openStatistics()
	{
		// Starting next (statistics) activity
		Intent statisticsIntent = new Intent(getApplicationContext(), ThousandStatisticsActivity.class);
		statisticsIntent.putExtra("statistics_intent_data", statistics);
		startActivity(statisticsIntent);
	}

	@Override
	public final void openHelp()
	{
		// Starting next (help) activity
		Intent helpIntent = new Intent(getApplicationContext(), BaseHelpActivity.class);
		helpIntent.putExtra("help_intent_data", R.string.thousand_help);
		startActivity(helpIntent);
	}

	@Override
	public final void onNewGame(Object settings)
	{
		// Count a played game
		statistics.index++;
	}

	@Override
	public final void onGameWon(Object settings, int score)
	{
		// Count a won game and keep the five best scores
		statistics.size++;
		statistics.entries.add(Integer.valueOf(score));
		Collections.sort(statistics.entries);
		// Sorting is ascending, so removing index 5 drops the largest of six: adding 50 to [100,
		// 200, 300, 400, 500] leaves [50, 100, 200, 300, 400].
		if (statistics.entries.size() > 5)
			statistics.entries.remove(5);
	}
	
	@Override
	public final void layoutButtons()
	{
		// The flag is cleared first, so later calls return at once.
		if (!buttonsUnsized)
			return;
		buttonsUnsized = false;
		
		// Resizing menu and new game buttons
		Button menuButton = findViewById(R.id.menu_button);
		sizeMenuButton(menuButton);

		Button newgameButton = findViewById(R.id.newgame_button);
		sizeButton(newgameButton);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newgameButton.getLayoutParams();
		// The bottom margin is the new-game button's height minus the menu button's height plus 20
		// pixels; for example, 120 − 80 + 20 = 60.
		params.setMargins(0, 0, 0, newgameButton.getHeight() - menuButton.getHeight() + 20);

		// Resizing settings button
		Button settingsButton = findViewById(R.id.settings_button);
		sizeButton(settingsButton);

		params = (RelativeLayout.LayoutParams) settingsButton.getLayoutParams();
		// The bottom margin is the button's own height plus 20; for example, 80 + 20 = 100 pixels.
		params.setMargins(0, 0, 0, settingsButton.getHeight() + 20);

		// Resizing statistic button
		Button statisticButton = findViewById(R.id.statistic_button);
		sizeButton(statisticButton);

		params = (RelativeLayout.LayoutParams) statisticButton.getLayoutParams();
		params.setMargins(0, 0, 0, 20);

		// Resizing help button
		Button helpButton = findViewById(R.id.help_button);
		sizeButton(helpButton);

		params = (RelativeLayout.LayoutParams) helpButton.getLayoutParams();
		params.setMargins(0, 0, 0, 20);
	}

    @Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Call superclass
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
			case 1:
				// Store the returned settings
				if (resultCode == Activity.RESULT_OK)
				{
					// A result without OK leaves settings unchanged; on OK, the returned list
					// replaces settings and is passed to the surface.
					settings = (ArrayList) data.getSerializableExtra("settings_intent_data");
					engine.setSettingsCopy(settings);
				}
				break;
		}
	}

    @Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Load settings (settings and statistics)
		gameName = "thousand";
		// If the file is missing or unreadable, the read throws, and any value not yet read keeps
		// its prior value, to be defaulted below.
		try (FileInputStream file = new FileInputStream(new File(getFilesDir(), gameName + ".dat"));
				ObjectInputStream objectinput = new ObjectInputStream(file))
		{
			// Read objects
			settings = objectinput.readObject();
			statistics = (ScoreHistory) objectinput.readObject();
		} catch (IOException | ClassNotFoundException exception)
		{
			exception.printStackTrace();
		}

		if (settings == null)
		{
			// The list is filled element by element with autoboxed Integers, so it can be
			// serialized into the intent and the file.
			ArrayList<Integer> defaults = new ArrayList<>(20);
			for (int i = 0; i < 20; i++)
				defaults.add(ThousandActivity.defaultSettings[i]);
			settings = defaults;
		}

		if (statistics == null)
			statistics = new ScoreHistory();

		// The layout must be inflated before the surface view is looked up and given the settings.
		setContentView(R.layout.thousand_activity_layout);
		
		(engine = findViewById(R.id.game_surfaceview)).setSettingsCopy(settings);
	}

	@Override
	public final void onDestroy()
	{
		// Save settings (settings and statistics)
		try (ObjectOutputStream objectOutput = new ObjectOutputStream(new FileOutputStream(
				new File(getFilesDir(), gameName + ".dat"))))
		{
			// Write objects
			objectOutput.writeObject(settings);
			// Written after settings, matching the read order in onCreate.
			objectOutput.writeObject(statistics);
		} catch (IOException exception)
		{
			exception.printStackTrace();
		}

		super.onDestroy();
	}
}
