package obvirel.bestcardslite;

import app.cards.BaseGameActivity;
import app.cards.UndoStack;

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
import java.util.Collections;

/**
 * Spades screen; played and won counts and the five best scores persist in spades.dat between
 * launches.
 */
public class SpadesActivity extends BaseGameActivity
{
	public UndoStack statistics = null;

	@Override
	public final void openStatistics()
	{
		// Starting next (statistics) activity
		Intent statisticsIntent = new Intent(getApplicationContext(), SpadesStatisticsActivity.class);
		statisticsIntent.putExtra("statistics_intent_data", statistics);
		startActivity(statisticsIntent);
	}

	@Override
	public final void openHelp()
	{
		// Starting next (help) activity
		Intent helpIntent = new Intent(getApplicationContext(), BaseHelpActivity.class);
		helpIntent.putExtra("help_intent_data", R.string.spades_help);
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
		// After the ascending sort, removing index 5 drops the largest, so the five smallest are
		// kept. Example: [30,40,50,60,70] plus 20 keeps [20,30,40,50,60].
		statistics.entries.add(Integer.valueOf(score));
		Collections.sort(statistics.entries);
		if (statistics.entries.size() > 5)
			statistics.entries.remove(5);
	}

	@Override
	public final void layoutButtons()
	{
		// Layout runs once per activation; clearing buttonsUnsized first makes repeated calls return
		// early.
		if (!buttonsUnsized)
			return;
		buttonsUnsized = false;

		// Resizing menu and new game buttons
		Button menuButton = (Button) findViewById(R.id.menu_button);
		sizeMenuButton(menuButton);

		Button newgameButton = (Button) findViewById(R.id.newgame_button);
		sizeButton(newgameButton);

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newgameButton.getLayoutParams();
		// Lifts the new game button by its height difference to the menu button plus 20 px.
		// Example: 120 and 80 give a margin of 60.
		params.setMargins(0, 0, 0, newgameButton.getHeight() - menuButton.getHeight() + 20);

		// Resizing statistic button
		Button statisticButton = (Button) findViewById(R.id.statistic_button);
		sizeButton(statisticButton);

		params = (RelativeLayout.LayoutParams) statisticButton.getLayoutParams();
		params.setMargins(0, 0, 0, 20);

		// Resizing help button
		Button helpButton = (Button) findViewById(R.id.help_button);
		sizeButton(helpButton);

		params = (RelativeLayout.LayoutParams) helpButton.getLayoutParams();
		params.setMargins(0, 0, 0, 20);
	}

    @Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Load statistics
		gameName = "spades";
		// A missing or unreadable file is only logged; statistics then gets a fresh object below.
		try (ObjectInputStream objectinput = new ObjectInputStream(new FileInputStream(
				new File(getFilesDir(), gameName + ".dat"))))
		{
			// Read objects
			statistics = (UndoStack) objectinput.readObject();
		} catch (IOException | ClassNotFoundException exception)
		{
			exception.printStackTrace();
		}

		if (statistics == null)
			statistics = new UndoStack();

		setContentView(R.layout.spades_activity_layout);

		engine = (SpadesSurfaceView) findViewById(R.id.game_surfaceview);
	}

	@Override
	public final void onDestroy()
	{
		// Save statistics
		try (ObjectOutputStream objectoutput = new ObjectOutputStream(new FileOutputStream(
				new File(getFilesDir(), gameName + ".dat"))))
		{
			// Write objects
			objectoutput.writeObject(statistics);
		} catch (IOException exception)
		{
			exception.printStackTrace();
		}

		super.onDestroy();
	}
}
