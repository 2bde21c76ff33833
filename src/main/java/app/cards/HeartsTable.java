/*
 * Runs a four-seat Hearts game on an Android canvas, where seat 0 is played by touch and seats 1
 * to 3 by computerPlay. Every card is a deck index from 0 to 51 that points into the inherited
 * cards list, and the hands, the pass pile and the played-card slots all hold these indices. A
 * phase number drives the flow. Touches (onTouch, onCardTouched) and onIdle move it from passing
 * through the tricks to scoring, and onAnimationFinished with checkGameOver closes each round.
 * saveGame and restoreOrDeal write and read the same fields in the same order, and restoreOrDeal
 * rebuilds sprite positions from those fields.
 */
package app.cards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

public final class HeartsTable extends GameLogic {
	private static final String SAVE_FILE = "hearts_save.dat";
	/**
	 * phase values: 0 choosing three cards to pass, 1 pass sent, 2 received cards shown, 3 ready
	 * to start a trick, 4 trick in play, 5 trick full or just resolved, 6 round points counting, 7
	 * score rows sliding, 8 waiting to deal, 9 game over. passDirection is the seat that gets seat
	 * 0's pass, or 0 for no pass. playedCount counts the cards played since startTrick last reset
	 * it.
	 */
	public int leaderSeat, currentSeat, passDirection, playedCount, phase;
	public boolean heartsBroken, queenPlayed;
	public boolean trickFull, trickStartPending;
	public boolean jackOfDiamondsRule, moonRuleEnabled;
	/**
	 * Stays -1 until a trick holding index 35 is resolved, and is then the seat that took it.
	 */
	public int jackTakerSeat;
	/**
	 * Both are recomputed after every resolved trick and steer computerPlay's defence.
	 */
	public boolean moonPossible, singlePointTaker;
	/**
	 * Each holds the last seat, in seat order, that has any trick or any points. They name the
	 * only such seat when the matching count is 1.
	 */
	public int trickTakerSeat, pointTakerSeat;
	/**
	 * Each hand is a list of deck indices kept sorted ascending. Indices run in blocks of 13 per
	 * suit, so a sorted hand groups its suits, and position 0 and the last position hold its
	 * lowest and highest index.
	 */
	public ArrayList[] hands = new ArrayList[4];
	public ArrayList passPile = new ArrayList();
	/**
	 * playedCards holds -1 for a seat that has not played in the current trick. roundPoints and
	 * trickWins hold this round's penalty points and tricks won.
	 */
	public int[] playedCards = new int[4], scores = new int[4],
			roundPoints = new int[4], trickWins = new int[4];
	public final PlayerScore[] seats = new PlayerScore[4];
	public final ScoreShower[] seatPanels = new ScoreShower[4];
	/**
	 * handX/handY are the points where each seat's cards rest or fly to, off screen for seats 1 to
	 * 3. slotX/slotY are where each seat's trick card sits.
	 */
	public final int[] handX = new int[4], slotX = new int[4],
			handY = new int[4], slotY = new int[4];
	public final int cardSpacing, bottomY;
	/**
	 * Counts the score counts and slides still running. onAnimationFinished acts only when it
	 * reaches zero.
	 */
	public int pendingAnimations;
	/**
	 * flipped also serves as the enabled flag: onTouch answers the button only while flipped, and
	 * flipped is set exactly when passPile holds three cards.
	 */
	public final CardSprite2 passButton;
	public final MessageBox statusBar;

	public HeartsTable(final BaseGameActivity context,
			final int windowWidth, final int windowHeight) {
		super(context);
		this.viewWidth = windowWidth;
		this.viewHeight = windowHeight;
		// Card width is a 14th of the view width and card height is 1.37 times that. For example,
		// a 1400-wide view gives originX 100, originY 137, spacing 45, hiddenStep 17 and
		// cardSpacing (1400 - 300) / 12 = 91.
		originX = windowWidth / 14;
		originY = (int) (originX * 1.37);
		spacing = originY / 3;
		hiddenStep = originY / 8;
		cardSpacing = (windowWidth - originX * 3) / 12;
		this.bottomY = windowHeight - originY * 5 / 4 - 10;
		pendingAnimations = 0;
		// Seat anchors: seat 0 below the bottom edge, seat 1 off the left edge, seat 2 above the
		// top edge, seat 3 off the right edge.
		handY[0] = windowHeight;
		int centerX = windowWidth / 2;
		int centerY = windowHeight / 2;
		handX[0] = centerX - originX / 2;
		handX[1] = -originX;
		handX[2] = centerX - originX / 2;
		handX[3] = windowWidth;
		int tableY = centerY - originY / 2;
		handY[1] = tableY - originY / 2;
		handY[2] = -originY;
		handY[3] = tableY - originY / 2;
		// The trick slots form a cross: seat 0 below, seat 1 left, seat 2 above and seat 3 right,
		// each 10 pixels away from a middle card space.
		slotX[0] = centerX - originX / 2;
		slotY[0] = tableY + originY / 2 + 10;
		slotX[1] = centerX - originX * 3 / 2 - 10;
		slotY[1] = tableY - originY / 2;
		slotX[2] = centerX - originX / 2;
		slotY[2] = tableY - originY * 3 / 2 - 10;
		slotX[3] = centerX + originX / 2 + 10;
		slotY[3] = tableY - originY / 2;
		// The order of this array must match the deck indices. Entry i * 13 + j becomes the sprite
		// at cards position i * 13 + j, and that sprite gets j and block number i + 1.
		int[] cardImages = new int[] { R.drawable.kresti2,
				R.drawable.kresti3, R.drawable.kresti4, R.drawable.kresti5,
				R.drawable.kresti6, R.drawable.kresti7, R.drawable.kresti8,
				R.drawable.kresti9, R.drawable.kresti10,
				R.drawable.krestij, R.drawable.krestiq, R.drawable.krestik,
				R.drawable.krestia, R.drawable.piki2, R.drawable.piki3,
				R.drawable.piki4, R.drawable.piki5, R.drawable.piki6,
				R.drawable.piki7, R.drawable.piki8, R.drawable.piki9,
				R.drawable.piki10, R.drawable.pikij, R.drawable.pikiq,
				R.drawable.pikik, R.drawable.pikia, R.drawable.bubni2,
				R.drawable.bubni3, R.drawable.bubni4, R.drawable.bubni5,
				R.drawable.bubni6, R.drawable.bubni7, R.drawable.bubni8,
				R.drawable.bubni9, R.drawable.bubni10,
				R.drawable.bubnij, R.drawable.bubniq, R.drawable.bubnik,
				R.drawable.bubnia, R.drawable.chervi2,
				R.drawable.chervi3, R.drawable.chervi4,
				R.drawable.chervi5, R.drawable.chervi6,
				R.drawable.chervi7, R.drawable.chervi8,
				R.drawable.chervi9, R.drawable.chervi10,
				R.drawable.chervij, R.drawable.cherviq,
				R.drawable.chervik, R.drawable.chervia };
		Resources resources = context.getResources();
		Bitmap buttonBitmap = BitmapFactory.decodeResource(resources,
				R.drawable.givebutton);
		Bitmap scaledButton = Bitmap.createScaledBitmap(buttonBitmap, originX,
				originX, true);
		// The button is a square of card width, centred above the trick area.
		this.passButton = new CardSprite2(scaledButton, centerX - originX / 2,
				tableY - originX * 2);
		this.passButton.flipped = false;
		CardBitmaps.loadBitmaps(context, originX, originY);
		// Sprites are added in index order, so cards.get(n) is the sprite of deck index n. Every
		// lookup through hands, passPile and playedCards depends on this.
		for (int i = 0; i < 4; i++) {
			hands[i] = new ArrayList();
			for (int j = 0; j < 13; j++) {
				int index = i * 13 + j;
				Bitmap faceBitmap = BitmapFactory.decodeResource(resources,
						cardImages[index]);
				Bitmap scaledFace = Bitmap.createScaledBitmap(faceBitmap,
						originX, originY, true);
				CardSprite card = new CardSprite(this, scaledFace, index, j,
						i + 1);
				this.cards.add(card);
			}
		}

		int[] panelX = new int[4];
		int[] panelY = new int[4];
		int panelHeight = windowHeight / 8;
		int panelWidth = panelHeight * 2;
		// Panel positions: seat 0 at the bottom right above the hand, seat 1 at the left, seat 2
		// at the top and seat 3 at the right, each about 10 pixels from its neighbour.
		panelX[0] = windowWidth - panelWidth - 10;
		panelY[0] = this.bottomY - panelHeight - 10;
		panelX[1] = 10;
		panelY[1] = this.slotY[1] - panelHeight - 10;
		panelX[2] = centerX - panelWidth * 15 / 10;
		panelY[2] = 10;
		panelX[3] = panelX[0];
		panelY[3] = this.slotY[3] - panelHeight - 10;
		// Score rows start stacked in seat order, with row i's top at centerY - (2 - i) * height.
		// The four rows therefore cover centerY - 2h to centerY + 2h.
		for (int i = 0; i < 4; i++) {
			this.seats[i] = new PlayerScore(i, centerX, panelHeight, this);
			this.seats[i].visible = false;
			int seatX = centerX - this.seats[i].width / 2;
			int seatY = centerY - (2 - i) * this.seats[i].height;
			PlayerScore seat = this.seats[i];
			seat.x = seatX;
			seat.y = seatY;
			this.seatPanels[i] = new ScoreShower(context, panelX[i],
					panelY[i], panelWidth, panelHeight, i);
		}

		this.statusBar = new MessageBox(context, centerX, this.bottomY
				- this.originY / 4, this.originY / 4);
		int aboveHand = this.bottomY - this.originY / 4;
		PlayerScore lastSeat = this.seats[3];
		int seatsBottom = lastSeat.y + lastSeat.height;
		int belowSeats = this.originY / 2 + seatsBottom;
		// The result message goes at the lower of two points: just above seat 0's hand, or half a
		// card below the last score row.
		int messageY = Math.max(aboveHand, belowSeats);
		this.statusBar.resultX = centerX;
		this.statusBar.resultY = messageY;
	}

	@Override
	public final void onDropAt(int x, int y) {
	}

	/**
	 * Deals a round by drawing random free cards. It resets the per-round state, lays out seat 0's
	 * hand and advances the pass direction. It then starts passing (phase 0) or, on a no-pass
	 * round, goes to phase 3 and calls startTrick at once.
	 */
	public final void dealCards() {
		// Fixed card layout; built but not used for dealing
		int[][] suitMasks = { { 3, 5, 8, 11, 12, 20, 21, 23, 24, 25, 38, 43,
				49 },
				{ 6, 7, 10, 17, 22, 26, 27, 39, 44, 45, 46, 47, 48 },
				{ 0, 1, 2, 4, 9, 18, 28, 29, 30, 31, 35, 42, 50 },
				{ 51, 13, 14, 15, 16, 19, 32, 33, 34, 36, 37, 40, 41 } };
		boolean[] seen = new boolean[52];

		for (int s = 0; s < seen.length; s++) {
			seen[s] = false;
		}

		Random rnd = new Random();

		int seat;
		int pos;
		for (seat = 0; seat < 4; ++seat) {
			this.hands[seat].clear();

			for (pos = 0; pos < 13; ++pos) {
				int deckPos = rnd.nextInt(52);
				// Draw again until a free card comes, so each free card is as likely
				while (seen[deckPos]) {
					deckPos = rnd.nextInt(52);
				}

				hands[seat].add(deckPos);
				seen[deckPos] = true;
				cards.get(deckPos).resetAt(this.handX[seat],
						this.handY[seat], true, pos);
				cards.get(deckPos).setPile(pos, 5);
				cards.get(deckPos).setBlocked(false);
			}

			// Sorting puts the lowest index first, which lets startTrick find index 0 at position
			// 0.
			Collections.sort(hands[seat]);
			roundPoints[seat] = 0;
			trickWins[seat] = 0;
			// The -1 values leave every trick slot empty.
			playedCards[seat] = -1;
		}

		this.animationCount = 0;
		this.pendingAnimations = 0;
		this.unblockHand();
		// Centres 13 cards whose total width is 12 steps plus one card. With the example numbers,
		// 700 - (1092 + 100) / 2 = 104.
		int handLeft = viewWidth / 2 - (this.cardSpacing * 12 + this.originX) / 2;

		for (pos = 0; pos < 13; ++pos) {
			cards.get((Integer) hands[0].get(pos)).resetAt(
					this.cardSpacing * pos + handLeft, this.bottomY, true, pos);
			cards.get((Integer) hands[0].get(pos)).setPile(pos);
		}

		passPile.clear();
		this.heartsBroken = false;
		this.queenPlayed = false;
		this.jackTakerSeat = -1;
		this.moonPossible = false;
		this.singlePointTaker = false;

		// The direction cycles 0 → 1 → 3 → 2 → 0. A new game sets 0 before dealing, so it passes
		// to seat 1 first, then seat 3, then seat 2, then plays one round without passing.
		switch (passDirection) {
			case 0 :
				passDirection = 1;
				break;
			case 1 :
				passDirection = 3;
				break;
			case 2 :
				passDirection = 0;
				break;
			case 3 :
				passDirection = 2;
		}

		// A value above 0 names the seat that receives seat 0's three cards. A value of 0 skips
		// passing and starts play.
		if (this.passDirection > 0) {
			this.phase = 0;
			this.statusBar.setState(this.passDirection);
		} else {
			this.phase = 3;
			this.statusBar.setState(4);
			this.startTrick();
		}

		this.passButton.rotate(this.passDirection);

		// Score rows stay hidden during play while the score panels are shown.
		for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
			this.seats[seatIndex].visible = false;
		}

		this.setPanelsVisible(true);
	}

	/**
	 * true shows the score panels and false hides them, since drawOverlay draws only visible
	 * panels. Each panel first takes its seat's current score.
	 */
	public final void setPanelsVisible(boolean visible) {
		for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
			ScoreShower panel = this.seatPanels[seatIndex];
			panel.score = this.scores[seatIndex];
			panel.visible = visible;
		}
	}

	/**
	 * Makes every card in seat 0's hand touchable again. highlightPlayable later blocks the cards
	 * the rules forbid.
	 */
	public final void unblockHand() {
		int handSize = this.hands[0].size();
		if (handSize > 0) {
			for (int pos = 0; pos < handSize; ++pos) {
				cards.get((Integer) hands[0].get(pos)).setBlocked(false);
			}
		}

	}

	/**
	 * Handles a tap on one of seat 0's cards. In phase 0 it moves the card between the hand and
	 * the pass pile, and in phase 4 it plays the card. Taps in other phases are ignored.
	 */
	@Override
	public final void onCardTouched(CardSprite card) {
		ArrayList<CardSprite> cardList = this.cards;
		int handSize;
		int handLeft;
		switch (this.phase) {
			case 0 : {
				// Depth 1 sends the card to the pass pile, which holds at most three cards. Depth
				// 5 sends it back to the hand. cardId holds the deck index in both lists.
				if (card.pileKind == 1) {
					if (this.passPile.size() == 3) {
						return;
					}

					this.passPile.add(this.hands[0].remove(this.hands[0]
							.indexOf(Integer.valueOf(card.cardId))));
				} else if (card.pileKind == 5) {
					this.hands[0].add(this.passPile.remove(this.passPile
							.indexOf(Integer.valueOf(card.cardId))));
				}

				// After each move both lists are sorted and laid out again, so each sprite's pile
				// position matches its list position.
				Collections.sort(this.hands[0]);
				handSize = this.hands[0].size();
				// Centres the current hand. With 12 cards and the example numbers, 700 - (100 + 91
				// * 11) / 2 = 700 - 550 = 150.
				handLeft = viewWidth / 2 - (this.originX + this.cardSpacing
						* (handSize - 1)) / 2;

				for (int pos = 0; pos < handSize; ++pos) {
					cardList.get((Integer) this.hands[0].get(pos))
							.jumpTo(handLeft + this.cardSpacing * pos,
									this.bottomY, pos);
					cardList.get((Integer) this.hands[0].get(pos))
							.setPile(pos);
				}

				Collections.sort(this.passPile);
				int pileSize = this.passPile.size();
				if (pileSize > 0) {
					for (int pos = 0; pos < pileSize; ++pos) {
						// Pass pile positions 0, 1 and 2 sit one card width plus 10 pixels left of
						// seat 0's slot, on it, and right of it, two card heights above the hand.
						cardList.get((Integer) this.passPile.get(pos))
								.jumpTo(this.slotX[0] + (this.originX + 10)
										* (pos - 1), this.bottomY
										- this.originY * 2, pos);
						cardList.get((Integer) this.passPile.get(pos))
								.setPile(pos, 5);
					}
				}

				this.passButton.flipped = pileSize == 3;
				break;
			}
			case 4 : {
				// A tap is accepted only while it is seat 0's turn and the card has kind 1, the
				// kind hand cards have in phase 0.
				if (this.currentSeat > 0 || card.pileKind != 1) {
					return;
				}

				// pileIndex equals the card's position in the hand because every layout pass calls
				// setPile with the list position.
				this.playedCards[0] = (Integer) this.hands[0]
						.remove(card.pileIndex);
				// playedCount + 52 grows with each card of the round and stays above the hand
				// positions 0 to 12.
				card.jumpTo(this.slotX[0], this.slotY[0],
						this.playedCount + 52);
				card.setPile(this.playedCount, 5);
				++this.playedCount;
				if (card.suit == 4) {
					this.heartsBroken = true;
				}
				handSize = this.hands[0].size();
				// All remaining cards are unblocked, ready for the next highlightPlayable.
				this.unblockHand();
				handLeft = viewWidth / 2 - ((handSize - 1) * this.cardSpacing
						+ this.originX) / 2;

				for (int pos = 0; pos < handSize; ++pos) {
					cardList.get((Integer) this.hands[0].get(pos))
							.jumpTo(this.cardSpacing * pos + handLeft,
									this.bottomY, pos);
					cardList.get((Integer) this.hands[0].get(pos))
							.setPile(pos);
				}

				this.statusBar.setState(4);
				break;
			}
		}

	}

	@Override
	public final void restoreOrDeal(Object settings) {
		Context context = this.activity;
		boolean loaded = true;
		ObjectInputStream in = null;
		FileInputStream file = null;
		try {
			try {
				file = new FileInputStream(new File(context.getFilesDir(), SAVE_FILE));
				in = new ObjectInputStream(file);
				// Fields are read in exactly the order saveGame writes them. Any read or cast
				// failure drops the whole save and starts a new game instead of resuming part of
				// one.
				this.settings = in.readObject();
				hands = (ArrayList[]) in.readObject();
				this.passPile = (ArrayList) in.readObject();
				this.moonRuleEnabled = in.readBoolean();
				this.jackOfDiamondsRule = in.readBoolean();
				this.moonPossible = in.readBoolean();
				this.singlePointTaker = in.readBoolean();
				this.jackTakerSeat = in.readInt();
				this.trickTakerSeat = in.readInt();
				this.pointTakerSeat = in.readInt();
				this.scores = (int[]) in.readObject();
				this.roundPoints = (int[]) in.readObject();
				this.playedCards = (int[]) in.readObject();
				this.trickWins = (int[]) in.readObject();
				this.phase = in.readInt();
				this.leaderSeat = in.readInt();
				this.currentSeat = in.readInt();
				this.passDirection = in.readInt();
				this.playedCount = in.readInt();
				this.heartsBroken = in.readBoolean();
				this.queenPlayed = in.readBoolean();
			} finally {
				if (file != null) {
					file.close();
				}
			}
		} catch (IOException | ClassNotFoundException | ClassCastException err) {
			err.printStackTrace();
			loaded = false;
		}

		// A failed read may already have overwritten some fields, so the file is deleted and
		// startNewGame starts over with the settings passed in.
		if (!loaded) {
			File saveFile = new File(context.getFilesDir(), SAVE_FILE);
			saveFile.delete();
			this.startNewGame(settings);
			return;
		}

		// Score rows take the saved totals and show this round's points as their delta. The panels
		// are shown.
		for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
			PlayerScore seat = this.seats[seatIndex];
			int score = this.scores[seatIndex];
			int taken = this.roundPoints[seatIndex];
			seat.score = score;
			seat.delta = taken;
			seat.updateTexts();
			ScoreShower panel = this.seatPanels[seatIndex];
			panel.score = score;
			panel.visible = true;
		}

		ArrayList<CardSprite> cardList = this.cards;
		// Cards of seats 1 to 3 are placed at their seat anchors.
		for (int seatIndex = 1; seatIndex < 4; ++seatIndex) {
			int handSize = this.hands[seatIndex].size();
			if (handSize > 0) {
				for (int pos = 0; pos < handSize; ++pos) {
					cardList.get((Integer) this.hands[seatIndex].get(pos))
							.resetAt(this.handX[seatIndex], this.handY[seatIndex],
									true, pos);
					cardList.get((Integer) this.hands[seatIndex].get(pos))
							.setPile(pos, 5);
				}
			}
		}

		int handSize = this.hands[0].size();
		int centerX = viewWidth / 2;
		int handLeft = centerX
				- (this.originX + this.cardSpacing * (handSize - 1)) / 2;
		int handTop = this.bottomY;
		if (handSize > 0) {
			for (int pos = 0; pos < handSize; ++pos) {
				cardList.get((Integer) this.hands[0].get(pos))
						.resetAt(handLeft + this.cardSpacing * pos, handTop,
								true, pos);
				cardList.get((Integer) this.hands[0].get(pos))
						.setPile(pos);
			}
		}

		// trickFull stays true only when all four slots hold a card. In that case phase 5 waits
		// for a touch to resolve the trick, whatever phase was saved.
		this.trickFull = true;

		for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
			if (this.playedCards[seatIndex] > -1) {
				cardList.get(this.playedCards[seatIndex]).resetAt(
						this.slotX[seatIndex], this.slotY[seatIndex], true,
						this.playedCount + 52);
				cardList.get(this.playedCards[seatIndex]).setPile(
						this.playedCount, 5);
			} else {
				this.trickFull = false;
			}
		}

		if (this.trickFull) {
			this.phase = 5;
		}

		switch (this.phase) {
			case 0 : {
				int pileSize = this.passPile.size();
				if (pileSize > 0) {
					for (int pos = 0; pos < pileSize; ++pos) {
						cardList.get((Integer) this.passPile.get(pos))
								.resetAt(this.slotX[0] + (this.originX + 10)
										* (pos - 1), handTop - this.originY * 2,
										true, pos);
						cardList.get((Integer) this.passPile.get(pos))
								.setPile(pos, 5);
					}
				}

				this.passButton.rotate(this.passDirection);
				this.passButton.flipped = pileSize == 3;
				this.statusBar.setState(this.passDirection);
				break;
			}
			// Phase 1: the three chosen cards are put at the receiver's anchor and the exchange
			// runs now.
			case 1 :
				for (int pos = 0; pos < 3; ++pos) {
					cardList.get((Integer) this.passPile.get(pos))
							.resetAt(this.handX[this.passDirection],
									this.handY[this.passDirection], true, pos);
					cardList.get((Integer) this.passPile.get(pos))
							.setPile(pos, 1);
				}

				this.passSelectedCards();
				break;
			// Phase 2: the received cards are shown in the pass area until a touch takes them into
			// the hand.
			case 2 :
				for (int pos = 0; pos < 3; ++pos) {
					cardList.get((Integer) this.passPile.get(pos))
							.resetAt(this.slotX[0] + (this.originX + 10)
									* (pos - 1), handTop - this.originY * 2,
									true, pos);
				}
				break;
			case 3 :
				this.startTrick();
				break;
			case 4 :
				// If a computer seat is due, or seat 0 has already played, onIdle moves play on.
				// Otherwise seat 0's legal cards are marked.
				if (this.currentSeat > 0
						|| this.currentSeat == 0 && this.playedCards[0] > -1) {
					this.onIdle();
					break;
				}

				this.highlightPlayable();
				break;
			case 5 :
				// A full trick stays on the table for onTouch to resolve.
				if (this.trickFull) {
					break;
				}
				// Left while the trick flew to its winner: the winner leads the next one.
				if (!this.hands[0].isEmpty()) {
					this.onIdle();
					break;
				}
				// the round is over: fall through to scoring
			case 6 :
			case 7 :
				for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
					this.seats[seatIndex].visible = true;
				}

				this.setPanelsVisible(false);
				// Places are not saved: the end of the count orders the seats again.
				this.phase = 6;
				// One pending animation finished at once runs the phase 6 branch of
				// onAnimationFinished, which orders and slides the rows and checks for game over.
				// The saved totals already include the round, so no counting runs.
				this.pendingAnimations = 1;
				this.onAnimationFinished();
				break;
			case 8 :
				this.dealCards();
				break;
			case 9 :
				this.startNewGame(this.settings);
				break;
		}

		// Place the score panels in order of score
		ArrayList sortedScores = new ArrayList();
		boolean[] placed = new boolean[4];

		for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
			sortedScores.add(this.scores[seatIndex]);
			placed[seatIndex] = false;
		}

		// Ascending order gives place 0, the top row, to the lowest score. Equal scores go to the
		// lower seat index first, because the inner loop takes the first unplaced seat with that
		// score.
		Collections.sort(sortedScores);
		int place = 0;

		while (!sortedScores.isEmpty()) {
			int score = (Integer) sortedScores.remove(0);

			for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
				if (this.scores[seatIndex] == score && !placed[seatIndex]) {
					PlayerScore seat = this.seats[seatIndex];
					int seatX = centerX - seat.width / 2;
					int seatY = viewHeight / 2 - (2 - place) * seat.height;
					seat.x = seatX;
					seat.y = seatY;
					placed[seatIndex] = true;
					break;
				}
			}

			++place;
		}

		// The flag is set only on a no-pass round still in phase 3. onUnblocked then starts the
		// trick.
		this.trickStartPending = this.passDirection == 0 && this.phase == 3;
	}

	@Override
	public final void onIdle() {
		switch (this.phase) {
			case 1 :
				this.passSelectedCards();
				break;
			case 3 :
				this.startTrick();
				break;
			case 4 :
				// Seats play in the order 0, 1, 2, 3, 0. Coming back to the leader means all four
				// have played, so phase 5 leaves the full trick for a touch.
				this.currentSeat++;
				if (this.currentSeat > 3) {
					this.currentSeat = 0;
				}

				if (this.currentSeat == this.leaderSeat) {
					this.phase = 5;
					return;
				}

				if (this.currentSeat > 0) {
					this.computerPlay();
				} else {
					this.highlightPlayable();
				}
				break;
			case 5 :
				// All hands shrink together, one card per trick, so an empty hand for seat 0 marks
				// the end of the round.
				if (this.hands[0].isEmpty()) {
					for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
						PlayerScore seat = this.seats[seatIndex];
						seat.visible = true;
						int taken = this.roundPoints[seatIndex];
						seat.delta = taken;
						// Each row with non-zero points counts one point per frame for |points|
						// frames in drawOverlay and adds one pending animation. For example, -11
						// points counts down over 11 frames.
						if (taken != 0) {
							seat.steps = Math.abs(taken);
							seat.step = 0;
							seat.counting = true;
							seat.game.pendingAnimations++;
						}

						seat.updateTexts();
					}

					this.setPanelsVisible(false);
					this.phase = 6;
				} else {
					// The trick winner, already made currentSeat by onTouch, leads the next trick.
					this.phase = 4;
					if (this.currentSeat > 0) {
						this.computerPlay();
					} else {
						this.highlightPlayable();
					}
				}
				break;
		}

	}

	@Override
	public final void onUnblocked() {
		if (this.trickStartPending) {
			this.startTrick();
			this.trickStartPending = false;
		}

	}

	@Override
	public final void startNewGame(Object settings) {
		super.startNewGame(settings);
		ArrayList options = (ArrayList) settings;
		this.moonRuleEnabled = (Boolean) options.get(0);
		this.jackOfDiamondsRule = (Boolean) options.get(1);
		this.passButton.flipped = false;
		this.passDirection = 0;
		this.dealCards();

		for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
			this.scores[seatIndex] = 0;
			this.seatPanels[seatIndex].score = 0;
			PlayerScore seat = this.seats[seatIndex];
			seat.score = 0;
			int seatX = viewWidth / 2 - seat.width / 2;
			int seatY = viewHeight / 2 - (2 - seatIndex) * seat.height;
			seat.x = seatX;
			seat.y = seatY;
		}

	}

	@Override
	public final void drawOverlay(Canvas canvas, Paint drawPaint) {
		// The sorted draw order is rebuilt only while dirty is set and is reused on other frames.
		if (this.dirty) {
			this.drawOrder.clear();

			for (int index = 0; index < 52; ++index) {
				this.drawOrder.add(new IntPair(cards.get(index).drawOrder,
						index));
			}

			Collections.sort(this.drawOrder, this.drawOrderComparator);
			this.dirty = false;
		}

		for (IntPair pair : this.drawOrder) {
			cards.get(pair.index).draw(canvas, drawPaint);
		}

		this.passButton.draw(canvas, drawPaint);

		for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
			ScoreShower panel = this.seatPanels[seatIndex];
			if (panel.visible) {
				int panelX = panel.x;
				int panelY = panel.y;
				Paint panelPaint = panel.textPaint;
				canvas.drawBitmap(panel.bitmap, panelX, panelY, panelPaint);
				int textX = panel.width / 2 + panelX;
				int panelHeight = panel.height;
				panel.textPainter.drawCentered(panel.label, canvas, panelPaint,
						textX, panelHeight / 3 + panelY);
				panel.textPainter.drawCentered(String.valueOf(panel.score), canvas,
						panelPaint, textX, panelHeight * 2 / 3 + panelY);
			}

			PlayerScore seat = this.seats[seatIndex];
			if (seat.visible) {
				// Count the score up or down one step per frame
				if (seat.counting) {
					// The score moves one point per frame until all steps are done. Then the
					// counter ends and one pending animation is released.
					if (seat.step < seat.steps) {
						seat.score = seat.delta > 0 ? seat.score + 1
								: seat.score - 1;
						seat.updateTexts();
						++seat.step;
					} else {
						seat.counting = false;
						seat.game.onAnimationFinished();
					}
				}

				// Slide the panel towards its new place
				if (seat.sliding) {
					// This is a straight-line slide over steps frames from startX/startY
					// to targetX/targetY. For example, from 100 to 160 over 30 frames, frame
					// 15 is at 130. Using <= lets the final frame land on the target before the
					// slide ends.
					if (seat.step <= seat.steps) {
						seat.x = (seat.targetX - seat.startX)
								* seat.step / seat.steps + seat.startX;
						seat.y = (seat.targetY - seat.startY)
								* seat.step / seat.steps + seat.startY;
						++seat.step;
					} else {
						seat.sliding = false;
						seat.game.onAnimationFinished();
					}
				}

				// Each row is filled with greenColor. Its name, score and delta are then drawn at
				// the left, centre and right in white (-1 is opaque white as an ARGB int), and the
				// same rectangle is outlined in white.
				Paint textPaint = seat.textPaint;
				textPaint.setStyle(Paint.Style.FILL);
				textPaint.setColor(seat.greenColor);
				int seatWidth = seat.width;
				int seatHeight = seat.height;
				canvas.drawRect(seat.x, seat.y, seat.x + seatWidth,
						seat.y + seatHeight, textPaint);
				textPaint.setColor(-1);
				textPaint.setTextAlign(Paint.Align.LEFT);
				int padding = seatHeight / 3;
				int textY = seatHeight / 2;
				seat.textPainter.drawCentered(seat.name, canvas, textPaint,
						padding + seat.x, textY + seat.y);
				textPaint.setTextAlign(Paint.Align.CENTER);
				seat.textPainter.drawCentered(seat.scoreText, canvas, textPaint,
						seatWidth / 2 + seat.x, textY + seat.y);
				textPaint.setTextAlign(Paint.Align.RIGHT);
				seat.textPainter.drawCentered(seat.deltaText, canvas, textPaint,
						seat.x + seatWidth - padding, textY + seat.y);
				textPaint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(seat.x, seat.y, seat.x + seatWidth,
						seat.y + seatHeight, textPaint);
			}
		}

		this.statusBar.draw(canvas);
	}

	@Override
	public final void onTouch(Triplet touch) {
		int action = touch.action;
		int x = touch.x;
		int y = touch.y;
		if (action == 0) {
			ArrayList<CardSprite> cardList = this.cards;
			switch (this.phase) {
				case 2 : {
					// Seat 0 holds 10 cards here. The three received cards bring it back to 13,
					// the count the fixed layout below expects.
					this.hands[0].addAll(this.passPile);
					this.passPile.clear();
					Collections.sort(this.hands[0]);
					int handLeft = viewWidth / 2
							- (this.cardSpacing * 12 + this.originX) / 2;

					for (int pos = 0; pos < 13; ++pos) {
						cardList.get((Integer) this.hands[0].get(pos))
								.jumpTo(this.cardSpacing * pos + handLeft,
										this.bottomY, pos);
						cardList.get((Integer) this.hands[0].get(pos))
								.setPile(pos);
					}

					this.phase = 3;
					break;
				}
				case 5 : {
					// The highest card of the led suit takes the trick
					for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
						int played = this.playedCards[seatIndex];
						// leaderSeat moves to each higher card of the led suit in turn, so it ends
						// on the highest one. For example, if seat 1 leads index 5, seat 2 plays 9
						// and seat 3 plays 7, seat 2 wins. Comparing indices works because indices
						// rise with rank inside a suit's block.
						if (played > this.playedCards[this.leaderSeat]
								&& cardList.get(played).suit == cardList
										.get(this.playedCards[this.leaderSeat]).suit) {
							this.leaderSeat = seatIndex;
						}
					}

					this.trickWins[this.leaderSeat]++;
					// The winner becomes currentSeat so the next onIdle lets it lead.
					this.currentSeat = this.leaderSeat;

					for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
						CardSprite card = cardList
								.get(this.playedCards[seatIndex]);
						card.moveTo(this.handX[this.leaderSeat],
								this.handY[this.leaderSeat]);
						// Each heart adds 1 point and index 23 adds 13, so a round hands out 26
						// points in all. Index 35 only records its taker for the jack rule.
						if (cardList.get(this.playedCards[seatIndex]).suit == 4) {
							this.roundPoints[this.leaderSeat]++;
						} else {
							if (this.playedCards[seatIndex] == 23) {
								this.roundPoints[this.leaderSeat] += 13;
								this.queenPlayed = true;
							}

							if (this.playedCards[seatIndex] == 35) {
								this.jackTakerSeat = this.leaderSeat;
							}
						}

						this.playedCards[seatIndex] = -1;
					}

					// These counts feed the moon flags that computerPlay reads on the next trick.
					int winners = 0;
					int scorers = 0;

					for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
						if (this.trickWins[seatIndex] > 0) {
							++winners;
							this.trickTakerSeat = seatIndex;
						}

						if (this.roundPoints[seatIndex] > 0) {
							++scorers;
							this.pointTakerSeat = seatIndex;
						}
					}

					// The computer players use these two flags to block a shooter: moonPossible
					// when only one seat has won any trick, singlePointTaker when only one seat
					// holds any points.
					this.moonPossible = this.moonRuleEnabled && winners == 1;
					this.singlePointTaker = scorers == 1;
					if (this.hands[0].isEmpty()) {
						int allTricksSeat = -1;
						boolean allTricks = false;
						if (this.moonRuleEnabled) {
							for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
								if (this.trickWins[seatIndex] == 13) {
									allTricksSeat = seatIndex;
									allTricks = true;
									break;
								}
							}
						}

						int allPointsSeat = -1;
						boolean allPoints = false;
						if (!allTricks) {
							for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
								if (this.roundPoints[seatIndex] == 26) {
									allPointsSeat = seatIndex;
									allPoints = true;
									break;
								}
							}
						}

						// Taking all 13 tricks under the moon rule gives each other seat 52 and
						// the taker 0. Otherwise, one seat holding all 26 points gives each other
						// seat 26 and itself 0.
						if (allTricks) {
							for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
								if (seatIndex != allTricksSeat) {
									this.roundPoints[seatIndex] = 52;
								} else {
									this.roundPoints[seatIndex] = 0;
								}
							}
						} else if (allPoints) {
							for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
								if (seatIndex != allPointsSeat) {
									this.roundPoints[seatIndex] = 26;
								} else {
									this.roundPoints[seatIndex] = 0;
								}
							}
						}

						if (this.jackOfDiamondsRule) {
							// jackTakerSeat is set by now because all 52 cards have been taken.
							this.roundPoints[this.jackTakerSeat] -= 11;
						}

						for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
							this.scores[seatIndex] += this.roundPoints[seatIndex];
						}
					}
					// The phase stays 5, so the next onIdle starts either the next trick or the
					// round count.
					return;
				}
				case 8 :
					this.dealCards();
					break;
				default : {
					this.dragCard = null;
					// Cards are tested in list order and a later hit replaces an earlier one, so
					// the highest deck index under the touch is chosen.
					for (CardSprite card : this.cards) {
						if (y >= card.getPosition().y
								&& y <= card.getPosition().y + this.originY
								&& x >= card.getPosition().x
								&& x <= card.getPosition().x + this.originX) {
							this.dragCard = card;
						}
					}

					CardSprite touched = this.dragCard;
					if (touched != null) {
						touched.touch(x, y);
					} else {
						CardSprite2 button = this.passButton;
						boolean onButton = button.flipped
								&& x >= button.offsetX
								&& x <= button.offsetX
										+ button.faceBitmap.getWidth()
								&& y >= button.offsetY
								&& y <= button.offsetY
										+ button.faceBitmap.getHeight();
						// The button works only with three cards chosen, no animation running and
						// the game not blocked. It sends the cards toward the receiver's anchor,
						// and phase 1 lets onIdle finish the exchange.
						if (onButton && this.animationCount <= 0
								&& !this.blocked) {
							this.passButton.flipped = false;

							for (int pos = 0; pos < 3; ++pos) {
								this.cards.get((Integer) this.passPile.get(pos))
										.jumpTo(this.handX[this.passDirection],
												this.handY[this.passDirection],
												pos);
								this.cards.get((Integer) this.passPile.get(pos))
										.setPile(pos, 1);
							}

							this.phase = 1;
							this.statusBar.setState(4);
						}
					}
					break;
				}
			}
		}

	}

	@Override
	public final void saveGame() {
		ObjectOutputStream stream = null;

		try {
			try {
				stream = new ObjectOutputStream(new FileOutputStream(
						new File(this.activity.getFilesDir(), SAVE_FILE)));
				stream.writeObject(this.settings);
				stream.writeObject(this.hands);
				stream.writeObject(this.passPile);
				stream.writeBoolean(this.moonRuleEnabled);
				stream.writeBoolean(this.jackOfDiamondsRule);
				stream.writeBoolean(this.moonPossible);
				stream.writeBoolean(this.singlePointTaker);
				stream.writeInt(this.jackTakerSeat);
				stream.writeInt(this.trickTakerSeat);
				stream.writeInt(this.pointTakerSeat);
				stream.writeObject(this.scores);
				stream.writeObject(this.roundPoints);
				stream.writeObject(this.playedCards);
				stream.writeObject(this.trickWins);
				stream.writeInt(this.phase);
				stream.writeInt(this.leaderSeat);
				stream.writeInt(this.currentSeat);
				stream.writeInt(this.passDirection);
				stream.writeInt(this.playedCount);
				stream.writeBoolean(this.heartsBroken);
				stream.writeBoolean(this.queenPlayed);
			} finally {
				if (stream != null) {
					stream.close();
				}
			}
		} catch (IOException err) {
			err.printStackTrace();
		}

	}

	/**
	 * Picks a card for the seat in currentSeat, removes it from that hand and moves it to the
	 * seat's slot, updating playedCount and heartsBroken. Leading uses simple low-card rules.
	 * Following weighs the cards already on the table, the moon flags and the jack rule.
	 */
	public final void computerPlay() {
		ArrayList hand = this.hands[this.currentSeat];
		int handSize = hand.size();
		int lowestRank = 13;
		int lowSpadePos = -1;
		ArrayList<CardSprite> cardList = this.cards;
		if (this.currentSeat == this.leaderSeat) {
			// A full hand on lead means the first trick. startTrick chose this seat because it
			// holds index 0, which sorts to position 0.
			if (handSize == 13) {
				this.playedCards[this.currentSeat] = (Integer) hand.remove(0);
			} else if (cardList.get((Integer) hand.get(0)).suit == 4) {
				// Only hearts are left
				this.playedCards[this.currentSeat] = (Integer) hand.remove(0);
			} else {
				int lowestPos = -1;
				boolean hasQueen = false;

				// Hearts sort last, so while hearts are unbroken the loop stops at the first heart
				// and only non-hearts are considered.
				for (int pos = 0; pos < handSize
						&& (this.heartsBroken || cardList
								.get((Integer) hand.get(pos)).suit != 4); ++pos) {
					CardSprite card = cardList.get((Integer) hand.get(pos));
					if (card.rank < lowestRank) {
						lowestRank = card.rank;
						lowestPos = pos;
					}

					if (card.suit == 2) {
						int index = (Integer) hand.get(pos);
						// index < 23 keeps only suit-2 cards below index 23. Because the hand is
						// sorted, the first such card is the lowest.
						if (lowSpadePos < 0 && index < 23) {
							lowSpadePos = pos;
						}

						if (index == 23) {
							hasQueen = true;
						}
					}
				}

				// Lead a low spade to draw out the queen of spades
				if (!this.queenPlayed && lowSpadePos >= 0 && !hasQueen) {
					this.playedCards[this.currentSeat] = (Integer) hand
							.remove(lowSpadePos);
				} else {
					this.playedCards[this.currentSeat] = (Integer) hand
							.remove(lowestPos);
				}
			}
		} else {
			int leadSuit = cardList
					.get(this.playedCards[this.leaderSeat]).suit;
			int leader = this.leaderSeat;
			int winningCard = this.playedCards[leader];
			int playedSoFar = 0;
			boolean queenOnTable = false;
			boolean heartOnTable = false;
			boolean jackOnTable = false;

			// Scans the table. winningCard becomes the highest-ranked card of the led suit so far,
			// and the flags note index 23, any heart (index above 38) and index 35.
			for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
				int played = this.playedCards[seatIndex];
				if (played > -1) {
					if (cardList.get(played).rank > cardList
							.get(winningCard).rank
							&& cardList.get(played).suit == leadSuit) {
						winningCard = played;
					}

					if (played == 23) {
						queenOnTable = true;
					}

					if (played > 38) {
						heartOnTable = true;
					}

					if (played == 35) {
						jackOnTable = true;
					}

					++playedSoFar;
				}
			}

			boolean lastToPlay = playedSoFar == 3;
			boolean firstTrick = handSize == 13;
			// On the first trick: does the hand hold nothing but hearts and the queen?
			boolean onlyPenaltyCards = firstTrick;
			if (firstTrick) {
				for (int pos = 0; pos < handSize; ++pos) {
					int index = (Integer) hand.get(pos);
					if (index < 39 && index != 23) {
						onlyPenaltyCards = false;
						break;
					}
				}
			}

			// Starts as the highest allowed off-suit card
			int choice = -1;
			// Highest card of the led suit that stays below the winner, else the first one
			int safeFollowPos = -1;
			boolean canFollow = false;
			int lowestOffPos = -1;
			int jackPos = -1;
			int highFollowPos = -1;
			int queenPos = -1;

			for (int pos = 0; pos < handSize; ++pos) {
				int index = (Integer) hand.get(pos);
				int rank = cardList.get(index).rank;
				// Any card is allowed outside the first trick. On the first trick a hand of only
				// hearts and index 23 may play hearts; otherwise it may play anything except
				// hearts and index 23.
				boolean allowed = !firstTrick || onlyPenaltyCards && index > 38
						|| !onlyPenaltyCards && index < 39 && index != 23;
				if (cardList.get(index).suit == leadSuit) {
					if (safeFollowPos < 0
							|| rank < cardList.get(winningCard).rank) {
						safeFollowPos = pos;
					}

					// highFollowPos ends on the last card of the led suit, which is the highest
					// one.
					highFollowPos = pos;
					canFollow = true;
				} else {
					if (choice < 0) {
						if (allowed) {
							choice = pos;
						}
					} else if (rank > cardList.get((Integer) hand
							.get(choice)).rank && allowed) {
						choice = pos;
					}

					// lowestOffPos is the lowest-ranked allowed off-suit card, keeping the first
					// on a tie. It stays -1, like choice, if no allowed off-suit card exists.
					if (lowestOffPos < 0 ? allowed
							: rank < cardList.get((Integer) hand
									.get(lowestOffPos)).rank && allowed) {
						lowestOffPos = pos;
					}
				}

				// queenPos is left at -1 on the first trick, so index 23 is never chosen there
				// through it.
				if (!firstTrick && index == 23) {
					queenPos = pos;
				}

				if (index == 35) {
					jackPos = pos;
				}
			}

			if (canFollow) {
				if (!this.moonPossible && !this.singlePointTaker) {
					// Under the jack rule, when index 35 is on the table the seat plays its
					// highest card of the suit unless index 23 is also there. Otherwise, a seat
					// playing last into a suit-3 trick that holds index 35 plays it when the
					// current winner is below it. In all other cases it plays the safe follow
					// card.
					if (this.jackOfDiamondsRule) {
						if (jackOnTable) {
							if (!queenOnTable) {
								choice = highFollowPos;
							} else {
								choice = safeFollowPos;
							}
						} else if (leadSuit == 3 && lastToPlay && jackPos > -1
								&& winningCard < 35) {
							choice = jackPos;
						} else {
							choice = safeFollowPos;
						}
					} else if (lastToPlay) {
						if (!queenOnTable && !heartOnTable
								&& highFollowPos != queenPos) {
							choice = highFollowPos;
						} else {
							choice = safeFollowPos;
						}
					} else if (winningCard > 23 && winningCard < 26
							&& queenPos >= 0) {
						choice = queenPos;
					} else {
						choice = safeFollowPos;
					}
				} else if ((leader == this.trickTakerSeat || leader == this.pointTakerSeat)
						&& (heartOnTable || queenOnTable)) {
					choice = highFollowPos;
				} else {
					choice = safeFollowPos;
				}
			} else if (!this.moonPossible && !this.singlePointTaker) {
				if (!this.jackOfDiamondsRule) {
					if (queenPos > -1) {
						choice = queenPos;
					}
				} else if (queenPos > -1) {
					choice = queenPos;
				} else if (choice == jackPos) {
					choice = lowestOffPos;
				}
			} else if (leader != this.trickTakerSeat && leader != this.pointTakerSeat) {
				if (queenPos > -1) {
					choice = queenPos;
				} else if (((Integer) ListUtil.fromEnd(hand, 1)).intValue() > 38) {
					choice = hand.size() - 1;
				} else if (!queenOnTable && !heartOnTable) {
					choice = lowestOffPos;
				}
			} else {
				// When the possible shooter led, the seat discards its lowest allowed off-suit
				// card.
				choice = lowestOffPos;
			}

			this.playedCards[this.currentSeat] = (Integer) hand.remove(choice);
		}

		CardSprite playedCard = cardList
				.get(this.playedCards[this.currentSeat]);
		playedCard.jumpTo(this.slotX[this.currentSeat],
				this.slotY[this.currentSeat], this.playedCount + 52);
		++this.playedCount;
		if (cardList.get(this.playedCards[this.currentSeat]).suit == 4) {
			this.heartsBroken = true;
		}

	}

	/**
	 * Ends the game once any score reaches 100. Seat 0's place from the last ordering decides the
	 * outcome: a place above 0 gives the losing message and posts a UiUpdater, and place 0 gives
	 * the winning message and calls reportWin. Ties for the lowest score place seat 0 first, so
	 * such a tie counts as seat 0's win.
	 */
	public final void checkGameOver() {
		boolean gameOver = false;
		for (int i = 0; i < 4; ++i) {
			if (scores[i] >= 100) {
				gameOver = true;
			}
		}
		if (gameOver) {
			phase = 9;
			int place = seats[0].place;
			MessageBox statusBar = this.statusBar;
			if (place > 0) {
				statusBar.setState(6);
				handler.post(new UiUpdater(this, 4));
			} else {
				statusBar.setState(7);
				reportWin(scores[0]);
			}
		}
	}

	/**
	 * Counts down pendingAnimations and acts only at zero. Phase 6 (counting done) orders the rows
	 * and starts their slides in phase 7. Phase 7 (slides done) moves to phase 8 and checks for
	 * game over. A phase 6 pass that needs no slide goes straight on within the same call.
	 */
	public final void onAnimationFinished() {
		--pendingAnimations;
		if (pendingAnimations == 0) {
			int place;
			int targetX;
			int targetY;
			PlayerScore seat;
			MessageBox statusBar = this.statusBar;
			switch (this.phase) {
			case 6:
				this.phase = 7;
				ArrayList sortedScores = new ArrayList();
				boolean[] placed = new boolean[4];
				for (int i = 0; i < 4; ++i) {
					sortedScores.add(scores[i]);
					placed[i] = false;
				}

				Collections.sort(sortedScores);
				place = 0;
				while (!sortedScores.isEmpty()) {
					int score = (Integer) sortedScores.remove(0);
					for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
						if (this.scores[seatIndex] == score && !placed[seatIndex]) {
							seat = this.seats[seatIndex];
							targetX = this.viewWidth / 2 - seat.width / 2;
							targetY = this.viewHeight / 2 - (2 - place) * seat.height;
							// Only rows that must move start a 30-frame slide and add a pending
							// animation. Each slide's end calls back here through drawOverlay.
							if (targetX != seat.x || targetY != seat.y) {
								seat.startX = seat.x;
								seat.startY = seat.y;
								seat.targetX = targetX;
								seat.targetY = targetY;
								seat.step = 0;
								seat.steps = 30;
								seat.sliding = true;
								seat.game.pendingAnimations++;
							}

							// place is the seat's place, 0 for the lowest score.
							// checkGameOver reads it for seat 0.
							seat.place = place;
							placed[seatIndex] = true;
							break;
						}
					}
					++place;
				}

				if (this.pendingAnimations == 0) {
					this.phase = 8;
					statusBar.setState(5);
					checkGameOver();
				}
				break;
			case 7:
				this.phase = 8;
				statusBar.setState(5);
				checkGameOver();
			}
		}

	}

	/**
	 * Marks seat 0's legal cards before its turn by blocking the rest, then sets status 0.
	 */
	public final void highlightPlayable() {
		int handSize = this.hands[0].size();
		ArrayList<CardSprite> cardList = this.cards;
		// A leaderSeat above 0 means a computer seat led, so seat 0 is following.
		if (this.leaderSeat > 0) {
			int leadSuit = cardList
					.get(this.playedCards[this.leaderSeat]).suit;
			boolean hasSuit = false;
			for (int pos = 0; pos < handSize; ++pos) {
				if (cardList.get((Integer) this.hands[0].get(pos)).suit == leadSuit) {
					hasSuit = true;
					break;
				}
			}

			// Must follow suit when possible
			if (hasSuit) {
				for (int pos = 0; pos < handSize; ++pos) {
					cardList.get((Integer) this.hands[0].get(pos))
							.setBlocked(cardList
									.get((Integer) this.hands[0].get(pos)).suit != leadSuit);
				}
			}

			// No penalty cards on the first trick
			if (handSize == 13) {
				for (int pos = 0; pos < handSize; ++pos) {
					if (((Integer) this.hands[0].get(pos)).intValue() == 23
							|| cardList.get((Integer) this.hands[0]
									.get(pos)).suit == 4) {
						cardList.get((Integer) this.hands[0].get(pos))
								.setBlocked(true);
					}
				}
			}
		} else {
			// A sorted hand that starts with a heart holds only hearts. Hearts then count as
			// broken, and this path returns before the status update.
			if (cardList.get((Integer) this.hands[0].get(0)).suit == 4) {
				this.heartsBroken = true;
				return;
			}

			// On the first trick seat 0 leads only because it holds index 0, which sorts first, so
			// only that card is allowed.
			if (handSize == 13) {
				cardList.get((Integer) this.hands[0].get(0))
						.setBlocked(false);

				for (int pos = 1; pos < handSize; ++pos) {
					cardList.get((Integer) this.hands[0].get(pos))
							.setBlocked(true);
				}
			} else {
				// Hearts stay blocked until broken, and every other card is allowed.
				for (int pos = 0; pos < handSize; ++pos) {
					cardList.get((Integer) this.hands[0].get(pos))
							.setBlocked(cardList
									.get((Integer) this.hands[0].get(pos)).suit == 4
									&& !this.heartsBroken);
				}
			}
		}

		this.statusBar.setState(0);
	}

	/**
	 * Starts the first trick of a round. The seat whose sorted hand begins with index 0 leads,
	 * playedCount restarts, and that seat either plays or is shown its legal cards. It runs once
	 * per round, so playedCount counts the whole round.
	 */
	public final void startTrick() {
		// The holder of the two of clubs leads
		for (int seatIndex = 0; seatIndex < 4; ++seatIndex) {
			if (((Integer) this.hands[seatIndex].get(0)).intValue() == 0) {
				this.leaderSeat = seatIndex;
			}
		}

		this.currentSeat = this.leaderSeat;
		this.phase = 4;
		this.playedCount = 0;
		if (this.currentSeat > 0) {
			this.computerPlay();
		} else {
			this.highlightPlayable();
		}

	}

	/**
	 * Carries out the exchange with seat passDirection. That seat gives up its three
	 * highest-ranked cards and takes seat 0's three. Its given cards are shown in the pass area
	 * for seat 0 to collect in phase 2.
	 */
	public final void passSelectedCards() {
		ArrayList passed = new ArrayList();
		ArrayList ranks = new ArrayList();
		boolean[] isUsed = new boolean[13];
		ArrayList<CardSprite> cardList = this.cards;
		ArrayList hand = this.hands[this.passDirection];

		// The receiving seat has exactly 13 cards here, before play starts.
		for (int pos = 0; pos < 13; ++pos) {
			ranks.add(cardList.get((Integer) hand.get(pos)).rank);
			isUsed[pos] = false;
		}

		Collections.sort(ranks);
		// The receiving player gives away its three highest cards
		ArrayList positions = new ArrayList();
		// Each round takes the highest remaining rank and finds an unused card of that rank,
		// scanning from the end. Only rank is compared, so three cards of the top rank in
		// different suits can all be chosen.
		for (int count = 0; count < 3; ++count) {
			int topRank = ((Integer) ranks.remove(ranks.size() - 1)).intValue();
			for (int pos = 12; pos >= 0; --pos) {
				if (!isUsed[pos]
						&& cardList.get((Integer) hand.get(pos)).rank == topRank) {
					positions.add(pos);
					isUsed[pos] = true;
					break;
				}
			}
		}

		// Positions are removed from the highest down so the earlier ones stay valid. For example,
		// [2, 7, 11] removes position 11, then 7, then 2.
		Collections.sort(positions);

		for (int count = 0; count < 3; ++count) {
			int removeAt = ((Integer) positions.remove(positions.size() - 1)).intValue();
			passed.add(hand.remove(removeAt));
		}

		// The receiver ends with 10 of its own cards plus seat 0's three, sorted again.
		hand.addAll(this.passPile);
		Collections.sort(hand);

		for (int pos = 0; pos < 13; ++pos) {
			cardList.get((Integer) hand.get(pos)).setPile(pos, 5);
		}

		this.passPile.clear();
		this.passPile.addAll(passed);
		Collections.sort(this.passPile);
		// For direction 1 the given cards start at seat 3's anchor, and for direction 3 at seat
		// 1's. For direction 2 they start where they already lie.
		if (this.passDirection == 1) {
			for (int pos = 0; pos < 3; ++pos) {
				cardList.get((Integer) this.passPile.get(pos))
						.resetAt(this.handX[3], this.handY[3], true, pos);
			}
		}

		if (this.passDirection == 3) {
			for (int pos = 0; pos < 3; ++pos) {
				cardList.get((Integer) this.passPile.get(pos))
						.resetAt(this.handX[1], this.handY[1], true, pos);
			}
		}

		// The three cards slide to the pass area at offsets -1, 0 and +1 from seat 0's slot.
		for (int pos = 0; pos < 3; ++pos) {
			CardSprite card = cardList.get((Integer) this.passPile.get(pos));
			int slotX = this.slotX[0];
			slotX += (this.originX + 10) * (pos - 1);
			int bottomHeight = this.bottomY - this.originY * 2;
			card.jumpTo(slotX, bottomHeight, pos);
		}

		// Phase 2 waits for a touch, which takes these cards into seat 0's hand.
		this.phase = 2;
	}
}
