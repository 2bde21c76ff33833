/*
 * Runs a four-seat Spades round on an Android canvas. The device user holds seat 0 and the code
 * plays seats 1 to 3, with seats 0 and 2 forming team 0 and seats 1 and 3 forming team 1. The int
 * phase drives control: dealCards resets the round and calls computerBid, which bids until it
 * reaches the user or the dealer. User taps go through onTouch and onCardTouched, and computer
 * turns go through computerPlay. A tap in phaseCheckTrick settles each trick, and scoreRound
 * totals the round. The public arrays plus dealer, leader, turn, phase and spadesBroken are the
 * shared state that saveGame writes and restoreOrDeal reads back.
 */
package app.cards;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

import obvirel.bestcardslite.R;

public final class SpadesGameView extends GameLogic
{
	/**
	 * Values stored in phase and switched on by restoreOrDeal, onIdle and onTouch; the save file
	 * holds the raw number, so renumbering changes how a saved game resumes.
	 */
	private final int phaseInactive    = 0;
	private final int phaseBidding     = 1;
	private final int phaseStarting    = 2;
	private final int phasePlayerPick  = 3;
	private final int phaseComputePick = 4;
	private final int phaseCheckTrick  = 5;
	private final int phaseScoring     = 6;
	private final int phaseDealing     = 8;
	private final int phaseEndGame     = 9;

	@SuppressWarnings("unchecked")
	public ArrayList<Integer>[] hands = new ArrayList[4];
	/**
	 * Per seat: -2 means not yet bid, -1 blind nil, 0 nil, and a positive value is a trick count;
	 * anything below 1 is scored and played as nil.
	 */
	public int[] bids = new int[4];
	/**
	 * A nil stands while its seat's bid is below 1 and this count is still 0.
	 */
	public int[] tricksTaken = new int[4];
	/**
	 * Overtricks carried per team; scoreRound keeps each below 10.
	 */
	public int[] bags = new int[2];
	public int[] scores = new int[2];
	/**
	 * Card id each seat has put into the current trick, or -1 while it has not played.
	 */
	public int[] playedCards = new int[4];
	public int dealer;
	/**
	 * Seat that led the current trick; the phaseCheckTrick tap overwrites it with the trick
	 * winner, who leads next.
	 */
	public int leader;
	/**
	 * Seat to act next; it wraps from 3 back to 0.
	 */
	public int turn;
	public int phase;
	public boolean spadesBroken;

	// [0,3] = personal hand X, [0,3] = current trick x, [0,3] = personal hand y, [0,3] = current trick y
	public final int[] handX = new int[4];
	/**
	 * Hand spots lie just off screen at each seat's edge; cards are dealt there and won tricks are
	 * swept there.
	 */
	public final int[] playX = new int[4];
	public final int[] handY = new int[4];
	public final int[] playY = new int[4];
	/**
	 * Used to centre the user's fan horizontally.
	 */
	public final int tableWidth;
	/**
	 * Horizontal step between cards in the user's fan.
	 */
	public final int cardSpacing;
	/**
	 * Top edge of the user's fan.
	 */
	public final int bottomY;

	/**
	 * Button index equals the bid it offers, 0 through 13.
	 */
	public final ScoreLabel[] bidButtons = new ScoreLabel[14];
	/**
	 * One panel per seat showing tricks taken over bid.
	 */
	public final TeamScoreShower[] playerPanels = new TeamScoreShower[4];
	public final AllScoreShower scorePanel;
	public final MenuButton openCardsButton;
	public final MenuButton nilButton;
	public final MessageBox statusBanner;
	public final ScoreTable scoreTable;

	public SpadesGameView(BaseGameActivity callback, int width, int height)
	{
		super(callback);

		tableWidth = width;
		// Example: width 1400 gives originX 100 and originY 137, and with height 800 bottomY is 800 −
		// 171 − 10 = 619.
		originX = width / 14;
		// Card height as 1.37 times card width.
		originY = (int)(1.37 * originX);
		spacing = originY / 3;
		hiddenStep = originY / 8;
		// Thirteen cards span 12 steps plus one card width, which here equals the width minus two
		// card widths, so one card width of margin is left on each side.
		cardSpacing = (width - originX * 3) / 12;
		bottomY = height - (originY * 5) / 4 - 10;

		int halfScreenX = width / 2;
		int halfScreenY = height / 2 - originY / 2;
		// Seat 0 rests below the bottom edge, seat 1 left of the left edge, seat 2 above the top
		// and seat 3 right of the right edge. The play spots form a cross round the centre with
		// 10-pixel gaps; height 800 gives halfScreenY 332 and playY[0] 410.
		handX[0] = halfScreenX - originX / 2;
		handY[0] = height;
		playX[0] = halfScreenX - originX / 2;
		playY[0] = halfScreenY + originY / 2 + 10;
		handX[1] = -originX;
		handY[1] = halfScreenY - originY / 2;
		playX[1] = halfScreenX - (originX * 3) / 2 - 10;
		playY[1] = halfScreenY - originY / 2;
		handX[2] = halfScreenX - originX / 2;
		handY[2] = -originY;
		playX[2] = halfScreenX - originX / 2;
		playY[2] = halfScreenY - (originY * 3) / 2 - 10;
		handX[3] = width;
		handY[3] = halfScreenY - originY / 2;
		playX[3] = halfScreenX + originX / 2 + 10;
		playY[3] = halfScreenY - originY / 2;

		int[] cardImages = {
			R.drawable.bubni2, R.drawable.bubni3, R.drawable.bubni4, R.drawable.bubni5, R.drawable.bubni6, R.drawable.bubni7, R.drawable.bubni8, R.drawable.bubni9, R.drawable.bubni10,
			R.drawable.bubnij, R.drawable.bubniq, R.drawable.bubnik, R.drawable.bubnia,
			R.drawable.chervi2, R.drawable.chervi3, R.drawable.chervi4, R.drawable.chervi5, R.drawable.chervi6, R.drawable.chervi7, R.drawable.chervi8, R.drawable.chervi9, R.drawable.chervi10,
			R.drawable.chervij, R.drawable.cherviq, R.drawable.chervik, R.drawable.chervia,
			R.drawable.kresti2, R.drawable.kresti3, R.drawable.kresti4, R.drawable.kresti5, R.drawable.kresti6, R.drawable.kresti7, R.drawable.kresti8, R.drawable.kresti9, R.drawable.kresti10,
			R.drawable.krestij, R.drawable.krestiq, R.drawable.krestik, R.drawable.krestia,
			R.drawable.piki2, R.drawable.piki3, R.drawable.piki4, R.drawable.piki5, R.drawable.piki6, R.drawable.piki7, R.drawable.piki8, R.drawable.piki9, R.drawable.piki10,
			R.drawable.pikij, R.drawable.pikiq, R.drawable.pikik, R.drawable.pikia
		};

		CardBitmaps.loadBitmaps(callback, originX, originY);

		// Card id is a·13 + b, so ids ascend by b within each group a; group 3 (ids 39–51) is the
		// group the rest of the code treats as spades, via suit 4.
		for(int a = 0; a < 4; a++)
		{
			hands[a] = new ArrayList<>();
			for(int b = 0; b < 13; b++)
			{
				int cardId = a * 13 + b;
				Bitmap cardBitmap = BitmapFactory.decodeResource(callback.getResources(), cardImages[cardId]);
				// Each face is decoded and scaled to exactly originX by originY.
				cardBitmap = Bitmap.createScaledBitmap(cardBitmap, originX, originY, true);
				cards.add(new CardSprite(this, cardBitmap, cardId, b, a + 1));
			}
		}

		// Both buttons sit in the centre column and stay disabled until computerBid reaches the
		// user with blind nil on offer.
		nilButton = new MenuButton(callback, halfScreenX - originX * 5 / 2, playY[3], originX * 5, originY, R.string.spades_bid_nil_blind);
		nilButton.enabled = false;
		openCardsButton = new MenuButton(callback, halfScreenX - originX * 5 / 2, playY[0], originX * 5, originY, R.string.spades_open_cards);
		openCardsButton.enabled = false;

		int bidButtonsCounter = 0;
		// Example: bottomY 619 gives button height 119, width 178 and a first row top of 188.
		int bidButtonsHeight = (bottomY - 20) / 5;
		int bidButtonsWidth = (int)(bidButtonsHeight * 1.5d);
		int rowTop = (int)(10 + bidButtonsHeight * 1.5d);
		
		// Rows of 5, 4 and 5 make the 14 buttons; the middle row starts half a button further
		// right, so it stays centred.
		for(int a = 0; a < 3; a++)
		{
			int rowLeft = (int)(halfScreenX - bidButtonsWidth * 2.5d);
			int rowSize = 5;
			
			if(a == 1)
			{
				rowLeft = halfScreenX - bidButtonsWidth * 2;
				rowSize = 4;
			}
			
			for(int b = 0; b < rowSize; b++)
			{
				bidButtons[bidButtonsCounter] = new ScoreLabel(callback, rowLeft + bidButtonsWidth * b, rowTop, bidButtonsWidth, bidButtonsHeight);
				bidButtons[bidButtonsCounter].bid = bidButtonsCounter;
				bidButtons[bidButtonsCounter].active = false;
				bidButtonsCounter++;
			}
			
			rowTop += bidButtonsHeight;
		}
		
		int[] panelX = new int[4];
		int[] panelY = new int[4];
		int panelHeight = height / 8;
		int panelWidth = panelHeight * 2;

		// Seats 0 and 3 share the right edge and seat 1 uses the left edge, each panel just above
		// its seat's play spot (seat 0's above the fan); seat 2's panel sits at the top, left of
		// centre.
		panelX[0] = width - panelWidth - 10;
		panelX[1] = 10;
		panelX[2] = halfScreenX - panelWidth * 3 / 2;
		panelX[3] = panelX[0];
		
		panelY[0] = bottomY - panelHeight - 10;
		panelY[1] = playY[1] - panelHeight - 10;
		panelY[2] = 10;
		panelY[3] = playY[3] - panelHeight - 10;
		
		for(int a = 0; a < 4; a++)
		{
			playerPanels[a] = new TeamScoreShower(callback, panelX[a], panelY[a], panelWidth, panelHeight, a % 2, a);
		}
		
		// Team totals use seat 1's x and seat 0's y, which puts them at the bottom left.
		scorePanel = new AllScoreShower(callback, panelX[1], panelY[0], panelWidth, panelHeight);
		// The table is 3/5 of the screen in each direction and is centred across; its top is at
		// height minus bottomY.
		scoreTable = new ScoreTable(callback, halfScreenX - width * 3 / 10, height - bottomY, width * 3 / 5, height * 3 / 5);
		scoreTable.visible = false;
		statusBanner = new MessageBox(callback, halfScreenX, bottomY - originY / 4, originY / 4);
		// The result line goes at the banner line or half a card height below the table, whichever
		// is lower.
		int messageY = Math.max(bottomY - originY / 4, originY / 2 + scoreTable.y + scoreTable.height);
		statusBanner.resultX = halfScreenX;
		statusBanner.resultY = messageY;
	}
	
	// Utility /////////////////////////////////////////////////////

	public final void setScoreboardVisible(boolean visible)
	{
		// Hiding also zeroes each panel's shown trick count, so a new round starts at 0; showing
		// copies the current team scores into scorePanel.
		for(int a = 0; a < 4; a++)
		{
			TeamScoreShower panel = playerPanels[a];
			panel.visible = visible;

			if(!visible) panel.tricks = 0;
		}

		scorePanel.visible = visible;

		if(visible)
		{
			scorePanel.team1Score = scores[1];
			scorePanel.team0Score = scores[0];
		}
	}
	
	public final void scoreRound()
	{
		int[] oldScores = {scores[0], scores[1]};
		int[] bidSums = {0, 0};
		int[] trickSums = {0, 0};
		int[] standardScore = {0, 0};
		int[] nilScores = {0, 0};
		int[] bagCounts = {0, 0};
		int[] penaltyScores = {0, 0};
		int[] finalScores = {0, 0};
		
		// A bid below 1 is a nil: 0 is worth 100 and -1 is worth 200, added if the seat took no
		// trick and subtracted otherwise. The team index works out to a % 2.
		for(int a = 0; a < 4; a++)
		{
			if(bids[a] < 1)
			{
				if(tricksTaken[a] == 0)
				{
					int team = Math.min(a % 2, 1);
					nilScores[team] += Math.abs(bids[a]) * 100 + 100;
				}
				else
				{
					int team = Math.min(a % 2, 1);
					nilScores[team] -= Math.abs(bids[a]) * 100 + 100;
				}
			}
			
			int team = Math.min(a % 2, 1);
			// Nil bids add nothing to the team contract.
			bidSums[team] += Math.max(0, bids[a]);
			trickSums[Math.min(a % 2, 1)] += tricksTaken[a];
		}
		
		for(int a = 0; a < 2; a++)
		{
			oldScores[a] = scores[a];
			// Overtricks become bags; a missed contract scores minus ten per bid trick and yields
			// no bags.
			bagCounts[a] = Math.max(0, trickSums[a] - bidSums[a]);
			
			if(trickSums[a] >= bidSums[a]) standardScore[a] = bidSums[a] * 10;
			else standardScore[a] -= bidSums[a] * 10;
			
			bags[a] += bagCounts[a];
			
			int bagPenalty = 0;
			
			// Every 10 accumulated bags cost 100 points. Example: bid 5, took 7, with 9 bags
			// carried: 50 for the contract, bags become 11 then 1, penalty 2 − 100 = −98, so the
			// round total is −48.
			while(bags[a] > 9)
			{
				bags[a] -= 10;
				bagPenalty++;
			}
			
			// Each overtrick adds one point; the penalty is applied only in a round that produced
			// bags, which is also the only time bags can reach 10.
			if(bagCounts[a] > 0)
				penaltyScores[a] = bagCounts[a] - bagPenalty * 100;
			
			finalScores[a] = standardScore[a] + nilScores[a] + penaltyScores[a];
			scores[a] += finalScores[a];
		}
		
		// The default is to deal the next round; reaching 500 or falling to −200 ends the game,
		// unless both teams are level, in which case play goes on.
		phase = phaseDealing;		
		statusBanner.setState(5);
		
		for(int a = 0; a < 2; a++)
		{
			if(scores[a] >= 500 || scores[a] <= -200)
				phase = phaseEndGame;
		}
		
		if(phase == phaseEndGame)
		{
			if(scores[0] == scores[1]) phase = phaseDealing;
			else if(scores[0] > scores[1])
			{
				// Team 0 holds the user's seat, so its win is reported with its score; the other
				// outcome posts a UiUpdater to handler instead.
				reportWin(scores[0]);
				statusBanner.setStateWithScore(7, true, scores[0]);
			}
			else
			{
				handler.post(new UiUpdater(this, 4));
				statusBanner.setState(6);
			}
		}

		setScoreboardVisible(false);

		// Row a+1 holds team a: old score, contract points, nil points, bag points, round total
		// and new score; drawOverlay draws this grid.
		for(int a = 0; a < 2; a++)
		{
			String[][] cellValues = scoreTable.cells;
			cellValues[a + 1][0] = String.valueOf(oldScores[a]);
			cellValues[a + 1][1] = String.valueOf(standardScore[a]);
			cellValues[a + 1][2] = String.valueOf(nilScores[a]);
			cellValues[a + 1][3] = String.valueOf(penaltyScores[a]);
			cellValues[a + 1][4] = String.valueOf(finalScores[a]);
			cellValues[a + 1][5] = String.valueOf(scores[a]);
		}

		scoreTable.visible = true;
	}
	
	@Override
	public final void onCardTouched(CardSprite card)
	{
		// Acts only on the user's turn and only for cards of pile kind 1.
		if(turn == 0 && card.pileKind == 1)
		{
			// The card leaves the hand by its pileIndex, and the remaining cards are re-centred.
			playedCards[turn] = hands[turn].remove(card.pileIndex);
			card.animateTo(playX[turn], playY[turn], turn, 5, turn, 52);

			// When turn comes back to leader, all four seats have played, and the trick waits for
			// a tap in phaseCheckTrick.
			if(++turn > 3) turn = 0;

			if(turn == leader) phase = phaseCheckTrick;
			else if(turn == 0)
			{
				phase = phasePlayerPick;
				highlightPlayable(true);
			}
			else phase = phaseComputePick;

			// Lifts follow-suit blocking; when the user is the leader, unbroken spades stay
			// blocked.
			highlightPlayable(false);

			int handSize = hands[0].size();

			if(handSize > 0)
			{
				// This centres the fan. Example: width 1400 gives originX 100 and cardSpacing 91,
				// and 12 cards span 11·91 + 100 = 1101, so dx = 700 − 550 = 150.
				int dx = tableWidth / 2 - ((handSize - 1) * cardSpacing + originX) / 2;

				for(int a = 0; a < handSize; a++)
				{
					cards.get(hands[0].get(a)).jumpTo(cardSpacing * a + dx, bottomY, a);
					cards.get(hands[0].get(a)).setPile(a);
				}
			}

			statusBanner.setState(4);
		}
	}
	
	@Override
	public final void drawOverlay(Canvas canvas, Paint brush)
	{
		// The draw order is rebuilt only when flagged, sorted by drawOrder. Cards later in drawOrder are
		// drawn over earlier ones.
		if(dirty)
		{
			drawOrder.clear();
			
			for(int a = 0; a < 52; a++)
				drawOrder.add(new IntPair(cards.get(a).drawOrder, a));
			
			Collections.sort(drawOrder, drawOrderComparator);
			dirty = false;
		}
		
		for(IntPair a : drawOrder)
			cards.get(a.index).draw(canvas, brush);
		
		// Each visible seat panel shows its label over tricks/bid.
		for(int a = 0; a < 4; a++)
		{
			TeamScoreShower curPanel = playerPanels[a];
			
			if(curPanel.visible)
			{
				canvas.drawBitmap(curPanel.bitmap, curPanel.x, curPanel.y, curPanel.textPaint);
				curPanel.textPainter.drawCentered(curPanel.label, canvas, curPanel.textPaint, curPanel.x + curPanel.width / 2, curPanel.y + curPanel.height / 3);
				curPanel.textPainter.drawCentered(curPanel.tricks + "/" + curPanel.bid, canvas, curPanel.textPaint, curPanel.x + curPanel.width / 2, curPanel.y + curPanel.height * 2 / 3);
			}
		}
		
		// Team 1's score is drawn left-aligned on the upper line, and team 0's right-aligned on
		// the lower one.
		if(scorePanel.visible)
		{
			canvas.drawBitmap(scorePanel.bitmap, scorePanel.x, scorePanel.y, scorePanel.textPaint);
			scorePanel.textPaint.setTextAlign(Paint.Align.LEFT);
			scorePanel.textPainter.drawCentered(String.valueOf(scorePanel.team1Score), canvas, scorePanel.textPaint, scorePanel.x + scorePanel.width / 15, scorePanel.y + scorePanel.height / 3);
			scorePanel.textPaint.setTextAlign(Paint.Align.RIGHT);
			scorePanel.textPainter.drawCentered(String.valueOf(scorePanel.team0Score), canvas, scorePanel.textPaint, scorePanel.x + scorePanel.width - scorePanel.width / 15, scorePanel.y + scorePanel.height * 2 / 3);
		}
		
		if(scoreTable.visible)
		{
			canvas.drawBitmap(scoreTable.bitmap, scoreTable.x, scoreTable.y, scoreTable.textPaint);
			
			// Rows 0–5 are one rowHeight apart, with a blank row after row 0 and another before
			// row 5. Each column x is the middle of its third of the table width, and each text is
			// centred vertically in its row.
			for(int a = 0; a < 6; a++)
			{
				int curY = scoreTable.y + scoreTable.rowHeight;
				curY += a * scoreTable.rowHeight;
				if(a >= 1) curY += scoreTable.rowHeight;
				if(a == 5) curY += scoreTable.rowHeight;
				
				for(int b = 0; b < 3; b++)
				{
					scoreTable.textPaint.getTextBounds(scoreTable.cells[b][a], 0, scoreTable.cells[b][a].length(), scoreTable.bounds);
					canvas.drawText(scoreTable.cells[b][a], scoreTable.x + scoreTable.width * b / 3 + scoreTable.width / 6, curY + scoreTable.rowHeight - (scoreTable.rowHeight - scoreTable.bounds.height()) / 2, scoreTable.textPaint);
				}
			}
		}
		
		// An active button is a filled box in its colorIndex colour, then the bid in white, then a
		// white outline; the paint is left in STROKE style.
		for(int a = 0; a < 14; a++)
		{
			if(bidButtons[a].active)
			{
				bidButtons[a].textPaint.setStyle(Paint.Style.FILL);
				bidButtons[a].textPaint.setColor(bidButtons[a].colors[bidButtons[a].colorIndex]);
				canvas.drawRect(bidButtons[a].x, bidButtons[a].y, bidButtons[a].x + bidButtons[a].width, bidButtons[a].y + bidButtons[a].height, bidButtons[a].textPaint);
				bidButtons[a].textPaint.setColor(Color.WHITE);
				bidButtons[a].textPainter.drawCentered(String.valueOf(bidButtons[a].bid), canvas, bidButtons[a].textPaint, bidButtons[a].x + bidButtons[a].width / 2, bidButtons[a].y + bidButtons[a].height / 2);
				bidButtons[a].textPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(bidButtons[a].x, bidButtons[a].y, bidButtons[a].x + bidButtons[a].width, bidButtons[a].y + bidButtons[a].height, bidButtons[a].textPaint);
			}
		}
		
		nilButton.draw(canvas);
		openCardsButton.draw(canvas);		
		statusBanner.draw(canvas);
	}
	
	// Loaders /////////////////////////////////////////////////////

	@Override
	public final void onDropAt(int x, int y) {}
	
	@Override
	public final void saveGame()
	{
		ObjectOutputStream opened = null;

		try
		{
			// The write order here must match the read order in restoreOrDeal exactly.
			opened = new ObjectOutputStream(new FileOutputStream(new File(activity.getFilesDir(), "spades_save.dat")));
			// An IOException is only logged; a partly written file then fails to read in
			// restoreOrDeal, which deletes it and starts over.
			opened.writeObject(hands);
			opened.writeObject(bids);
			opened.writeObject(tricksTaken);
			opened.writeObject(playedCards);
			opened.writeObject(scores);
			opened.writeObject(bags);
			opened.writeInt(dealer);
			opened.writeInt(leader);
			opened.writeInt(turn);
			opened.writeInt(phase);
			opened.writeBoolean(spadesBroken);
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(opened != null) 
					opened.close();
			}
			catch(IOException f)
			{
				f.printStackTrace();
			}
		}
	}
	
	@Override
	public final void startNewGame(Object opts)
	{
		super.startNewGame(opts);
		
		// Scores and bags reset only here; dealCards then moves the random dealer on one seat
		// before bidding.
		scores[0] = 0;
		scores[1] = 0;
		bags[0] = 0;
		bags[1] = 0;
		dealer = new Random().nextInt(4);
		dealCards();
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final void restoreOrDeal(Object opts)
	{
		ObjectInputStream opened = null;
		FileInputStream file = null;
		boolean openFailed = false;

		try
		{
			file = new FileInputStream(new File(activity.getFilesDir(), "spades_save.dat"));
			opened = new ObjectInputStream(file);
			hands = (ArrayList<Integer>[])opened.readObject();
			bids = (int[])opened.readObject();
			tricksTaken = (int[])opened.readObject();
			playedCards = (int[])opened.readObject();
			scores = (int[])opened.readObject();
			bags = (int[])opened.readObject();
			dealer = opened.readInt();
			leader = opened.readInt();
			turn = opened.readInt();
			phase = opened.readInt();
			spadesBroken = opened.readBoolean();
		}
		catch(IOException | ClassCastException | ClassNotFoundException e)
		{
			e.printStackTrace();
			// Any read or cast failure, or a failed close, discards the save and starts a new
			// game.
			openFailed = true;
		}
		finally
		{
			try
			{
				if(file != null) 
					file.close();
			}
			catch(IOException f)
			{
				f.printStackTrace();
				openFailed = true;
			}
		}

		if(openFailed)
		{
			File gamePath = new File(activity.getFilesDir(), "spades_save.dat");
			gamePath.delete();
			startNewGame(null);
			return;
		}
		
		// The team score panel shows only once all four bids are in; a seat still at -2 keeps its
		// own panel hidden.
		boolean playersBidding = true;
		
		for(int a = 0; a < 4; a++)
		{
			playerPanels[a].bid = Math.max(0, bids[a]);
			
			if(bids[a] > -2) playerPanels[a].visible = true;
			else
			{
				playersBidding = false;
				playerPanels[a].visible = false;
			}
			
			playerPanels[a].tricks = tricksTaken[a];
		}
		
		scorePanel.team1Score = scores[1];
		scorePanel.team0Score = scores[0];
		scorePanel.visible = playersBidding;
		
		// Every hand is first stacked at its seat's off-screen spot, and every played card is put
		// back on its play spot.
		for(int a = 0; a < 4; a++)
		{
			int handSize = hands[a].size();
			
			if(handSize > 0)
			{
				for(int b = 0; b < handSize; b++)
				{
					cards.get(hands[a].get(b)).resetAt(handX[a], handY[a], true, b);
					cards.get(hands[a].get(b)).setPile(b, 5);
					cards.get(hands[a].get(b)).setBlocked(false);
				}
			}
			
			int playedCard = playedCards[a];
			
			if(playedCard > -1)
			{
				cards.get(playedCard).resetAt(playX[a], playY[a], true, a);
				cards.get(playedCard).setPile(a, 5);
				cards.get(playedCard).setBlocked(false);
			}
		}

		animationCount = 0;
		
		// In phases 1–5 the user's cards are then laid out in a centred fan; in phaseInactive they
		// stay stacked while the blind nil choice is open.
		if(phase >= phaseBidding && phase <= phaseCheckTrick)
		{
			int handSize = hands[0].size();
			
			if(handSize > 0)
			{
				int dx = tableWidth / 2 - ((handSize - 1) * cardSpacing + originX) / 2;
				
				for(int a = 0; a < handSize; a++)
				{
					cards.get(hands[0].get(a)).resetAt(dx + cardSpacing * a, bottomY, true, a);
					cards.get(hands[0].get(a)).setPile(a);
				}
			}
		}

		// Phases 0 and 1 continue to banner state 8; phaseStarting and phaseCheckTrick return with
		// the state as restored.
		switch(phase)
		{
			case phaseInactive:
				nilButton.enabled = true;
				openCardsButton.enabled = true;
				break;

			case phaseBidding:
				updateBidButtons(true);
				break;

			case phasePlayerPick:
				highlightPlayable(true);
				return;

			case phaseComputePick:
				computerPlay();
				return;

			case phaseDealing:
				dealCards();
				return;

			case phaseScoring:
				scoreRound();
				return;

			case phaseEndGame:
				startNewGame(null);
				return;

			default:
				return;
		}

		statusBanner.setState(8);
	}
	
	@Override
	public final void onIdle()
	{
		// Resumes computer play and scoring without input; in phaseBidding it only refreshes the
		// button colours.
		switch(phase)
		{
			case phaseComputePick:
				computerPlay();
				return;

			case phaseBidding:
				updateBidButtons(true);
				return;

			case phaseScoring:
				scoreRound();
				return;
		}
	}
	
	@Override
	public final void onTouch(Triplet touch)
	{
		// Only touch action 0 is handled.
		if(touch.action == 0)
		{
			switch(phase)
			{
				case phaseInactive:
					if(nilButton.contains(touch.x, touch.y))
					{
						openCardsButton.enabled = false;
						nilButton.enabled = false;
						statusBanner.setState(4);

						// Assumes all 13 cards are still in hand: 12 steps plus one card width,
						// centred.
						int dx = tableWidth / 2 - (12 * cardSpacing + originX) / 2;

						for(int a = 0; a < 13; a++)
						{
							cards.get(hands[0].get(a)).jumpTo(dx + cardSpacing * a, bottomY, a);
							cards.get(hands[0].get(a)).setPile(a);
						}

						// -1 records blind nil, while the panel shows 0.
						bids[0] = -1;
						playerPanels[0].bid = 0;
						setScoreboardVisible(true);

						// If the user is the dealer, bidding is complete and the seat before the
						// dealer leads; otherwise computerBid carries on from the next seat.
						if(turn == dealer)
						{
							phase = phaseStarting;
							turn = leader;
							startTrick();
						}
						else computerBid();
					}
					else if(openCardsButton.contains(touch.x, touch.y))
					{
						openCardsButton.enabled = false;
						nilButton.enabled = false;
						statusBanner.setState(8);

						int dx = tableWidth / 2 - (12 * cardSpacing + originX) / 2;

						for(int a = 0; a < 13; a++)
						{
							cards.get(hands[0].get(a)).jumpTo(dx + cardSpacing * a, bottomY, a);
							cards.get(hands[0].get(a)).setPile(a);
						}

						phase = phaseBidding;
					}
					
					return;

				case phaseBidding:
					boolean inBounds = false;
					
					for(ScoreLabel a : bidButtons)
					{
						inBounds = touch.x >= a.x && touch.x <= a.x + a.width && touch.y >= a.y && touch.y <= a.y + a.height;
						
						// Only colour indices 0 and 1 accept a tap.
						if(inBounds && a.colorIndex < 2)
						{
							bids[0] = a.bid;
							updateBidButtons(false);
							playerPanels[0].bid = a.bid;
							setScoreboardVisible(true);
							
							if(turn == dealer)
							{
								phase = phaseStarting;
								turn = leader;
								startTrick();
							}
							else computerBid();
							// Neighbouring buttons share an edge: a tap takes one bid.
							break;
						}
					}
	
					return;

				case phaseCheckTrick:
					// leader is reused as the running winner. A spade (id ≥ 39) beats any
					// non-spade, and otherwise only a higher id in the same suit as the
					// current winner takes over. Ids ascend by rank within a group, so a higher id
					// means a higher card.
					for(int a = 0; a < 4; a++)
					{
						if(playedCards[leader] < 39)
						{
							if(playedCards[a] >= 39 || playedCards[a] > playedCards[leader] && cards.get(playedCards[a]).suit == cards.get(playedCards[leader]).suit)
								leader = a;
						}
						else
						{
							if(playedCards[a] > playedCards[leader] && playedCards[a] > 38)
								leader = a;
						}
						
						if(playedCards[a] > 38) spadesBroken = true;						
					}
					
					turn = leader;
					
					// All four cards slide to the winner's off-screen spot, and playedCards is
					// cleared so the next trick starts empty.
					for(int a = 0; a < 4; a++)
					{
						cards.get(playedCards[a]).moveTo(handX[leader], handY[leader]);
						playedCards[a] = -1;
					}
					
					playerPanels[leader].tricks = ++tricksTaken[leader];
					
					// Each seat plays once per trick, so an empty seat-0 hand means all 13 tricks
					// are done.
					if(hands[0].isEmpty()) phase = phaseScoring;
					else if(turn == 0)
					{
						phase = phasePlayerPick;
						highlightPlayable(true);
					}
					else phase = phaseComputePick;

					return;

				case phaseDealing:
					dealCards();
					return;

				default:
					// Other phases pick the card under the touch for dragging; where cards
					// overlap, the one latest in cards order wins, not the one drawn on top.
					dragCard = null;
	
					for(CardSprite cur : cards)
					{
						if(touch.y >= cur.getPosition().y && touch.y <= cur.getPosition().y + originY
								&& touch.x >= cur.getPosition().x && touch.x <= cur.getPosition().x + originX)
							dragCard = cur;
					}
	
					if(dragCard != null) dragCard.touch(touch.x, touch.y);
			}
		}
	}
	
	@Override
	public final void onUnblocked() {}
	
	// Game ////////////////////////////////////////////////////////

	public final void startTrick()
	{
		// The user gets playable cards highlighted, while a computer seat plays at once.
		if(turn == 0)
		{
			phase = phasePlayerPick;
			highlightPlayable(true);
		}
		else
		{
			phase = phaseComputePick;
			computerPlay();
		}
	}
	
	public final void computerPlay()
	{
		// enemyBidNil is set when an opponent bid nil or blind nil and has taken no trick yet;
		// partner is the seat opposite.
		boolean enemyBidNil = false;
		int partner = -1;

		if(turn == 1)
		{
			partner = 3;
			
			if(bids[0] < 1 && tricksTaken[0] == 0) enemyBidNil = true;
			if(bids[2] < 1 && tricksTaken[2] == 0) enemyBidNil = true;
		}
		else if(turn == 2)
		{
			partner = 0;
			
			if(bids[1] < 1 && tricksTaken[1] == 0) enemyBidNil = true;
			if(bids[3] < 1 && tricksTaken[3] == 0) enemyBidNil = true;
		}
		else if(turn == 3)
		{
			partner = 1;
			
			if(bids[0] < 1 && tricksTaken[0] == 0) enemyBidNil = true;
			if(bids[2] < 1 && tricksTaken[2] == 0) enemyBidNil = true;
		}

		int cardCount = hands[turn].size();
		int winningSeat = leader;
		int decidedCard;

		if(turn == winningSeat)
		{
			int lowCard;
			int highCard;

			// hands are sorted, so a spade in front means only spades are left
			if(hands[turn].get(0) > 38)
			{
				highCard = cardCount - 1;
				lowCard = 0;
			}
			else
			{
				lowCard = -1;
				highCard = -1;
				int low = 13;
				int high = -1;
				
				for(int a = 0; a < cardCount; a++)
				{
					CardSprite cur = cards.get(hands[turn].get(a));
					
					// Spades are skipped until broken; low and high compare rank across all the
					// other suits, and ties keep the first card found.
					if(cur.suit == 4 && !spadesBroken) continue;
					
					if(cur.rank < low)
					{
						lowCard = a;
						low = cur.rank;
					}
					
					if(cur.rank > high)
					{
						highCard = a;
						high = cur.rank;
					}
				}
			}
			
			boolean playHigh;

			// A seat still on nil leads low. Otherwise it leads high when its partner's nil
			// stands, or when no opponent nil stands and the team still needs tricks. Example:
			// bids 4 and 3 with 5 taken gives 7 > 5, so it leads high.
			if(bids[turn] >= 1 || tricksTaken[turn] != 0)
			{
				if(bids[partner] >= 1 || tricksTaken[partner] != 0)
					playHigh = !enemyBidNil && bids[turn] + bids[partner] > tricksTaken[turn] + tricksTaken[partner];
				else playHigh = true;
			}
			else playHigh = false;

			decidedCard = playHigh ? highCard : lowCard;
		}
		else
		{
			// winningSeat becomes the seat currently winning the trick. While it is found,
			// winningCard is the led card, whose suit decides which same-suit cards can still
			// win; then it is the winning card, which Above/Below are measured against.
			CardSprite winningCard = cards.get(playedCards[winningSeat]);
			
			for(int a = 0; a < 4; a++)
			{
				if(playedCards[a] > -1)
				{
					if(playedCards[winningSeat] >= 39)
					{
						if(playedCards[a] > playedCards[winningSeat] && playedCards[a] > 38)
							winningSeat = a;
					}
					else
					{
						if(playedCards[a] >= 39 || playedCards[a] > playedCards[winningSeat] && cards.get(playedCards[a]).suit == winningCard.suit)
							winningSeat = a;
					}
				}
			}
			
			winningCard = cards.get(playedCards[winningSeat]);
			CardSprite ledCard = cards.get(playedCards[leader]);
			int lowestOffSuit = -1;
			int lowestLed = -1;
			int highestSpade = -1;
			int highestOffSuit = -1;
			int lowestSpade = -1;
			int spadeBelow = -1;
			int ledBelow = -1;
			int spadeAbove = -1;
			int ledAbove = -1;
			int highestLed = -1;
			boolean foundSameSuit = false;
			
			// The hand is sorted, so lowestLed and lowestSpade take the first match, while
			// highestLed, ledAbove, ledBelow, spadeAbove, spadeBelow and highestSpade keep the
			// last, highest, match. The led pair is set only when the winner is of the led suit,
			// and the spade pair only when the winner is a spade.
			for(int a = 0; a < cardCount; a++)
			{
				CardSprite cur = cards.get(hands[turn].get(a));
				
				if(cur.suit == ledCard.suit)
				{
					if(lowestLed < 0) lowestLed = a;
					
					if(cur.suit == winningCard.suit)
					{
						if(cur.rank < winningCard.rank) ledBelow = a;
						if(cur.rank > winningCard.rank) ledAbove = a;
					}
						
					highestLed = a;
					foundSameSuit = true;
				}
				else if(cur.suit == 4)
				{
					if(lowestSpade < 0) lowestSpade = a;
					
					if(winningCard.suit == 4)
					{
						if(cur.rank < winningCard.rank) spadeBelow = a;
						if(cur.rank > winningCard.rank) spadeAbove = a;
					}
					
					highestSpade = a;
				}
				else
				{
					// lowestOffSuit compares rank across every non-led, non-spade suit, while
					// highestOffSuit is simply the last such card in sorted order.
					if(lowestOffSuit < 0 || cards.get(hands[turn].get(lowestOffSuit)).rank > cur.rank)
						lowestOffSuit = a;
					
					highestOffSuit = a;
				}
			}
			
			// default: throw away the lowest card that is not of the led suit
			decidedCard = lowestOffSuit < 0 && lowestSpade >= 0 ? lowestSpade : lowestOffSuit;
			// Spades stand in when the hand has no other off-suit card.
			if(highestOffSuit < 0 && highestSpade >= 0) highestOffSuit = highestSpade;

			if(bids[turn] >= 1 || tricksTaken[turn] != 0)
			{
				if(bids[partner] < 1 && tricksTaken[partner] == 0)
				{
					// partner's nil bid still stands
					if(winningSeat != partner)
					{
						if(playedCards[partner] >= 0)
						{
							if(foundSameSuit) decidedCard = lowestLed;
						}
						else if(foundSameSuit) decidedCard = highestLed;
						else if(highestSpade >= 0) decidedCard = highestSpade;
					}
					else if(!foundSameSuit)
					{
						if(spadeAbove >= 0) decidedCard = spadeAbove;
						else if(lowestSpade >= 0) decidedCard = lowestSpade;
					}
					else if(ledAbove < 0) decidedCard = lowestLed;
					else decidedCard = ledAbove;
				}
				else if(enemyBidNil)
				{
					if(foundSameSuit) decidedCard = lowestLed;
				}
				else if(bids[turn] + bids[partner] <= tricksTaken[turn] + tricksTaken[partner])
				{
					if(foundSameSuit)
					{
						if(ledBelow >= 0) decidedCard = ledBelow;
						else decidedCard = lowestLed;
					}
				}
				else if(winningSeat == partner)
				{
					if(foundSameSuit) decidedCard = lowestLed;
				}
				else if(!foundSameSuit)
				{
					if(highestSpade >= 0) decidedCard = highestSpade;
				}
				else if(ledAbove >= 0) decidedCard = ledAbove;
				else decidedCard = lowestLed;
			}
			else if(!foundSameSuit)
			{
				decidedCard = spadeBelow >= 0 ? spadeBelow : highestOffSuit;
			}
			else if(ledBelow < 0) decidedCard = lowestLed;
			else decidedCard = ledBelow;
		}
		
		playedCards[turn] = hands[turn].remove(decidedCard);
		cards.get(playedCards[turn]).animateTo(playX[turn], playY[turn], turn, 5, turn, 52);

		// Same turn advance as onCardTouched: returning to leader closes the trick.
		if(++turn > 3) turn = 0;
		
		if(turn == leader) phase = phaseCheckTrick;
		else if(turn == 0)
		{
			phase = phasePlayerPick;
			highlightPlayable(true);
		}
		else phase = phaseComputePick;
	}
		
	public final void computerBid()
	{
		// Bidding starts at the seat after turn. The loop bids for each computer seat in order and
		// stops at the dealer, which ends bidding and starts the first trick, or at seat 0, where
		// the user must bid.
		if(++turn > 3) turn = 0;
		
		while(turn != 0)
		{
			int previousSuit = -1;
			int sameSuitIndex = 12;
			int decidedBid = 0;
			
			// This assumes a full 13-card hand, read from the top down. Within each suit
			// group the counter restarts at 12, and each card reaching it lowers it by one. Only
			// the first four steps (to 11, 10, 9, 8) add a trick, so one group adds at most 4.
			for(int a = 12; a >= 0; a--)
			{
				CardSprite cur = cards.get(hands[turn].get(a));

				if(cur.suit != previousSuit)
				{
					previousSuit = cur.suit;
					sameSuitIndex = 12;
				}
				
				// Example: a group holding ranks 12, 11 and 9 gives 12+1 ≥ 12 (counter 11), 11+1 ≥
				// 11 (10) and 9+1 ≥ 10 (9), so 3 tricks; a further card counts only at rank 8.
				if(cur.rank + 1 >= sameSuitIndex)
				{
					sameSuitIndex--;
					if(sameSuitIndex > 7) decidedBid++;
				}
			}
			
			int partnerIndex = -1;
			
			if(turn == 1) partnerIndex = 3;
			else if(turn == 2) partnerIndex = 0;
			else if(turn == 3) partnerIndex = 1;
			
			// When partner has bid nil or blind nil, this seat bids at least 1; otherwise a hand
			// with nothing counted bids 0, which is a nil.
			if(bids[partnerIndex] > -2)
			{
				if(bids[partnerIndex] < 1) bids[turn] = Math.max(1, decidedBid);
				else bids[turn] = decidedBid;
			}
			else bids[turn] = decidedBid;
			
			playerPanels[turn].bid = bids[turn];
			playerPanels[turn].visible = true;
			
			if(turn == dealer)
			{
				phase = phaseStarting;
				turn = leader;
				startTrick();
				return;
			}
			
			if(++turn > 3) turn = 0;
		}
		
		// If partner bid nil or blind nil, blind nil is not offered and the fan is laid out for
		// phaseBidding at once; otherwise phaseInactive offers blind nil or open cards while the
		// hand stays stacked.
		if(bids[2] == -1 || bids[2] == 0)
		{
			openCardsButton.enabled = false;
			nilButton.enabled = false;
			
			int dx = tableWidth / 2 - (12 * cardSpacing + originX) / 2;
			
			for(int a = 0; a < 13; a++)
			{
				cards.get(hands[0].get(a)).jumpTo(dx + cardSpacing * a, bottomY, a);
				cards.get(hands[0].get(a)).setPile(a);
			}
			
			phase = phaseBidding;
		}
		else
		{
			phase = phaseInactive;
			nilButton.enabled = true;
			openCardsButton.enabled = true;
		}
		
		statusBanner.setState(8);
	}
	
	public final void dealCards()
	{
		boolean[] dealtCards = new boolean[52];
		
		for(int a = 0; a < 52; a++)
			dealtCards[a] = false;
		
		Random rand = new Random();
		
		for(int a = 0; a < 4; a++)
		{
			hands[a].clear();
			
			for(int b = 0; b < 13; b++)
			{
				int index = rand.nextInt(52);
				
				// On a collision, draw again, so each undealt id is as likely and each id is dealt
				// exactly once.
				while(dealtCards[index])
				{
					index = rand.nextInt(52);
				}
				
				hands[a].add(index);
				dealtCards[index] = true;
				cards.get(index).resetAt(handX[a], handY[a], true, b);
				cards.get(index).setPile(b, 5);
				cards.get(index).setBlocked(false);
			}
			
			// Sorting by id groups each suit together with spades last; computerPlay, computerBid
			// and highlightPlayable rely on that order.
			Collections.sort(hands[a]);
			// Every seat starts the round unbid, trickless and with nothing played.
			bids[a] = -2;
			tricksTaken[a] = 0;
			playedCards[a] = -1;
		}
		
		// The dealer moves on one seat and the seat before it leads. computerBid advances turn
		// first, so bidding begins after the dealer. Example: dealer 3 becomes 0, leader becomes
		// 3, and the first bidder is seat 1.
		if(++dealer > 3) dealer = 0;
		leader = dealer - 1;

		if(leader < 0) leader = 3;
		
		turn = dealer;
		spadesBroken = false;

		setScoreboardVisible(false);
		updateBidButtons(false);
		nilButton.enabled = false;
		openCardsButton.enabled = false;
		scoreTable.visible = false;
		statusBanner.setState(4);
		animationCount = 0;
		computerBid();
	}
	
	/**
	 * colorIndex 0 marks a selectable bid, 1 a bid above what the opponents leave, and 2 a bid above
	 * 13 minus the partner's bid, which onTouch rejects. Example: partner 4 and opponents 3 and 2
	 * give maxValue 9 and maxMinus 4, so 5–9 get colorIndex 1 and 10–13 get colorIndex 2.
	 */
	public final void updateBidButtons(boolean enabled)
	{
		boolean partnerNil = false;
		int maxValue = 13;
		int maxMinus = 13;
		
		// When disabled, the limits stay at 13, so every colour resets to 0 and no button is
		// drawn.
		if(enabled)
		{
			if(bids[2] > -2)
			{
				if(bids[2] > 0)
				{
					maxValue = 13 - bids[2];
					maxMinus = 13 - bids[2];
				}
				else partnerNil = true;
			}
			
			// Opponents' positive bids shrink maxMinus only; their nils leave it unchanged.
			if(bids[1] > 0) maxMinus -= bids[1];
			if(bids[3] > 0) maxMinus -= bids[3];
		}
		
		for(int a = 0; a < 14; a++)
		{
			if(a > maxValue) bidButtons[a].colorIndex = 2;
			else if(a > maxMinus) bidButtons[a].colorIndex = 1;
			else bidButtons[a].colorIndex = 0;
			
			// The nil button is refused only when partner bid nil or blind nil.
			if(a == 0)
			{
				if(partnerNil) bidButtons[a].colorIndex = 2;
				else bidButtons[a].colorIndex = 0;
			}
			
			bidButtons[a].active = enabled;
		}
	}
	
	public final void highlightPlayable(boolean start)
	{
		// start also sets the banner to state 0.
		if(start) statusBanner.setState(0);
		
		int cardCount = hands[0].size();
		
		if(cardCount > 0)
		{
			// When the user leads, spades stay blocked until broken, unless the sorted hand holds
			// nothing but spades.
			if(leader == 0)
			{
				if(cards.get(hands[0].get(0)).suit == 4)
				{
					for(int a = 0; a < cardCount; a++)
						cards.get(hands[0].get(a)).setBlocked(false);
				}
				else
				{
					for(int a = 0; a < cardCount; a++)
						cards.get(hands[0].get(a)).setBlocked(!spadesBroken && cards.get(hands[0].get(a)).suit == 4);
				}
			}
			else if(start)
			{
				// At the start of a following turn, if any card matches the led suit, every other
				// card is blocked.
				int targetSuit = cards.get(playedCards[leader]).suit;
				boolean found = false;
				
				for(int a = 0; a < cardCount; a++)
				{
					if(cards.get(hands[0].get(a)).suit == targetSuit)
					{
						found = true;
						break;
					}
				}
				
				for(int a = 0; a < cardCount; a++)
					cards.get(hands[0].get(a)).setBlocked(found && cards.get(hands[0].get(a)).suit != targetSuit);
			}
			else
			{
				// After the user has played, every remaining card is unblocked.
				for(int a = 0; a < cardCount; a++)
					cards.get(hands[0].get(a)).setBlocked(false);				
			}
		}
	}
}
