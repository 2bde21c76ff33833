/*
 * Main menu that starts one activity per card game, plus an about screen. Each game is started for
 * a result, with a request code equal to that game's position in gameButtonIds. When a game
 * returns, onActivityResult uses the code to find the game's button and posts a ScreenshotLoader
 * for it. On the first resume, a UiUpdater is posted to the root view.
 */
package obvirel.bestcardslite;

import app.cards.ScreenshotLoader;
import app.cards.UiUpdater;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

public class MainActivity extends Activity implements View.OnClickListener {
	public static final String[] gameNames = {"klondike", "freecell", "hearts", "spider", "spades", "thousand", "yukon", "pyramid"};
	public static final int[] gameButtonIds = {R.id.klondike_game_button, R.id.freecell_game_button, R.id.hearts_game_button, 
																R.id.spider_game_button, R.id.spades_game_button, R.id.thousand_game_button, 
																R.id.yukon_game_button, R.id.pyramid_game_button};
	public static final int[] gameTitleIds = {R.string.klondike, R.string.freecell, R.string.hearts, 
																R.string.spider, R.string.spades, R.string.thousand, 
																R.string.yukon, R.string.pyramid};
	/**
	 * Cleared after the first onResume, so the UiUpdater is posted only once per activity
	 * instance.
	 */
	public boolean firstResume = true;
	public int tileWidth = -1;
	public int tileHeight = -1;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Codes 0 to 7 are the game launches from onClick and index gameButtonIds directly. The
        // about screen is started without a result and never arrives here.
        if (requestCode >= 0 && requestCode <= 7) {
    		View view = findViewById(gameButtonIds[requestCode]);
    		new Handler().post(new ScreenshotLoader(this, requestCode, view));
        }
	}

	@Override
	public final void onResume() {
		super.onResume();
		
		try {
			// An OutOfMemoryError while posting is logged and swallowed, so the menu still
			// resumes, and firstResume is cleared either way.
			if (firstResume) getWindow().getDecorView().getRootView().post(new UiUpdater(this, 3));
		} catch(OutOfMemoryError e) {
			e.printStackTrace();
		}
		
		firstResume = false;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		
		// The request codes 0 to 7 used below must follow the order of gameButtonIds.
		switch (v.getId()) {
		case R.id.klondike_game_button:
			intent = new Intent(getApplicationContext(), KlondikeActivity.class);
			startActivityForResult(intent, 0);
			break;
			
		case R.id.freecell_game_button:
			intent = new Intent(getApplicationContext(), FreeCellActivity.class);
			startActivityForResult(intent,1);
			break;
			
		case R.id.hearts_game_button:
			intent = new Intent(getApplicationContext(), HeartsActivity.class);
			startActivityForResult(intent,2);
			break;
			
		case R.id.spider_game_button:
			intent = new Intent(getApplicationContext(), SpiderActivity.class);
			startActivityForResult(intent,3);
			break;

		case R.id.spades_game_button:
			intent = new Intent(getApplicationContext(), SpadesActivity.class);
			startActivityForResult(intent,4);
			break;

		case R.id.thousand_game_button:
			intent = new Intent(getApplicationContext(), ThousandActivity.class);
			startActivityForResult(intent,5);
			break;

		case R.id.yukon_game_button:
			intent = new Intent(getApplicationContext(), YukonActivity.class);
			startActivityForResult(intent,6);
			break;

		case R.id.pyramid_game_button:
			intent = new Intent(getApplicationContext(), PyramidActivity.class);
			startActivityForResult(intent,7);
			break;
						
		case R.id.about_button:
			intent = new Intent(getApplicationContext(), AboutActivity.class);
			startActivity(intent);
			break;
		}
	}	
}
