package obvirel.bestcardslite;

import app.cards.BaseGameActivity;
import app.cards.SpiderStatistics;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Spider screen; the chosen suit count and per-variant statistics persist in spider.dat between
 * launches.
 */
public class SpiderActivity extends BaseGameActivity
{
	public SpiderStatistics statistics = null;

	@Override
	public final void openSettings()
	{
		// Starting next (settings) activity
		Intent settingsIntent = new Intent(getApplicationContext(), SpiderSettingsActivity.class);
		// settings holds the suit count (1, 2 or 4) so the settings screen opens on the current
		// choice.
		settingsIntent.putExtra("settings_intent_data", (Integer) settings);
		startActivityForResult(settingsIntent, 1);
	}

	@Override
	public final void openStatistics()
	{
		// Starting next (statistics) activity
		Intent statisticsIntent = new Intent(getApplicationContext(), SpiderStatisticsActivity.class);
		statisticsIntent.putExtra("statistics_intent_data", statistics);
		startActivity(statisticsIntent);
	}

	@Override
	public final void openHelp()
	{
		// Starting next (help) activity
		Intent helpIntent = new Intent(getApplicationContext(), BaseHelpActivity.class);
		helpIntent.putExtra("help_intent_data", R.string.spider_help);
		startActivity(helpIntent);
	}

	@Override
	public final void onNewGame(Object suits)
	{
		// Count a played game for the current suit variant
		statistics.variant = (Integer) suits;
		// Arrays are indexed by variant / 2: 1 maps to 0, 2 to 1, 4 to 2, so they need three
		// slots.
		statistics.played[statistics.variant / 2]++;
	}

	@Override
	public final void onGameWon(Object suits, int score)
	{
		// Count a won game and keep the best score for the current suit variant
		statistics.variant = (Integer) suits;
		statistics.won[statistics.variant / 2]++;
		// The best is the maximum, unlike the smallest-first lists kept by Spades and Thousand.
		statistics.bestScore[statistics.variant / 2] = Math.max(statistics.bestScore[statistics.variant / 2],
				score);
	}

	@Override
	public final void layoutButtons()
	{
		if (!buttonsUnsized)
			return;
		buttonsUnsized = false;

		// Resizing menu and undo buttons
		Button menuButton = findViewById(R.id.menu_button);
		sizeMenuButton(menuButton);

		Button undoButton = findViewById(R.id.undo_button);
		sizeWideButton(undoButton);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) undoButton.getLayoutParams();
		// Right margin is half the game width minus two thirds of the undo button. Example: 1080
		// and 300 give 340.
		params.setMargins(0, 0, engine.getWidth() / 2 - undoButton.getWidth() * 2 / 3, 0);

		// Resizing score and step shower text views
		TextView scoreShower = findViewById(R.id.scoreShower);
		// Text height is four fifths of the menu button height, e.g. 100 px gives 80 px.
		scoreShower.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuButton.getLayoutParams().height * 4 / 5);

		TextView stepShower = findViewById(R.id.stepShower);
		stepShower.setTextSize(TypedValue.COMPLEX_UNIT_PX, menuButton.getLayoutParams().height * 4 / 5);

		// Resizing new game button
		Button newgameButton = findViewById(R.id.newgame_button);
		sizeButton(newgameButton);

		params = (RelativeLayout.LayoutParams) newgameButton.getLayoutParams();
		// Lifts the new game button by its height difference to the menu button plus 20 px.
		params.setMargins(0, 0, 0, newgameButton.getHeight() - menuButton.getHeight() + 20);

		// Resizing retry button
		Button retryButton = findViewById(R.id.retry_button);
		sizeButton(retryButton);

		params = (RelativeLayout.LayoutParams) retryButton.getLayoutParams();
		params.setMargins(0, 0, 0, 20);

		// Resizing settings button
		Button settingsButton = findViewById(R.id.settings_button);
		sizeButton(settingsButton);

		params = (RelativeLayout.LayoutParams) settingsButton.getLayoutParams();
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

		// Only request code 1, the settings screen, is handled; other codes are ignored.
		switch (requestCode)
		{
			case 1:
				// Check for ok
				if (resultCode == Activity.RESULT_OK)
				{
					// Get selected suit count and apply it
					settings = data.getIntExtra("settings_intent_data", 1);
					engine.setSettingsCopy(settings);

					// Keeps the statistics screen opening on the variant just chosen.
					statistics.variant = (Integer) settings;
				}
				break;
		}
	}

    @Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Load settings (settings and statistics)
		gameName = "spider";
		try (ObjectInputStream objectinput = new ObjectInputStream(new FileInputStream(new File(getFilesDir(),
				gameName + ".dat"))))
		{
			// Read objects
			settings = objectinput.readObject();
			statistics = (SpiderStatistics) objectinput.readObject();
		} catch (IOException | ClassNotFoundException exception)
		{
			// If reading fails after settings, settings is kept and statistics gets its default
			// below.
			exception.printStackTrace();
		}

		// If settings are missing, use default ones
		if (settings == null)
			settings = 2;

		if (statistics == null)
			statistics = new SpiderStatistics();

		setContentView(R.layout.spider_activity_layout);

		// Load settings
		engine = findViewById(R.id.game_surfaceview);
		engine.setSettingsCopy(settings);
	}

	@Override
	public final void onDestroy()
	{
		// Save settings (settings and statistics)
		try (ObjectOutputStream objectOutput = new ObjectOutputStream(new FileOutputStream(new File(getFilesDir(),
				gameName + ".dat"))))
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
