/*
 * Draws a FullCanvas game screen. drawStatusBars repaints just the HUD regions whose bits are set
 * in dirtyFlags, then clears every bit. renderFrame calls it first and then draws the play area in
 * rows 32 to 191: the map, the actors, the hazard blocks, and overlays chosen by lastKeyCode and
 * tick. showMessage maps a message id to a banner text, and drawBanner widens that box on each
 * call through the shared comboTimer. drawMenu paints the stage screen, whose progress track is
 * animated from tick.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Game canvas: draws the status bars, the HUD gauges, the stage menu and the in-game messages.
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener {

	public DirectGraphics graphics;
	public int[] intTable;
	public byte[][] frameData = new byte[150][];
	public Image[] images2 = new Image[150];
	public long lastTime;
	public boolean running;
	public int screenWidth;
	public int screenHeight;
	public boolean drawFlag;
	public int keyState;
	public int counter;
	public Player musicPlayer = null;
	public Sprite audioPlayer;
	public Actor[] actors;
	public Layer background;
	public Layer foreground;
	public int cameraX;
	public int cameraY;
	public int lastKeyCode;
	public int tick;
	public int combo;
	public int stage;
	public int selected;
	public int backdropPhase;
	public int mapWidth;
	/**
	 * Bit set: 1 bar backgrounds and soft key, 2 bonus icons, 4 energy gauge, 16 lives, 32 ammo
	 * gauge, 0x40 set by showMessage for ids 1 to 13. drawStatusBars clears it to zero after
	 * drawing.
	 */
	public int dirtyFlags;
	public int energy;
	public int lives2;
	public int bonusCount2;
	public int ammo;
	public int maxAmmo;
	/**
	 * Current half-width of the opening banner box; drawBanner adds 10 per call and caps it at
	 * half the box width.
	 */
	public int comboTimer;
	public int messageId;
	/**
	 * True once drawBanner has capped comboTimer, meaning the banner box is fully open.
	 */
	public boolean clamped;
	public boolean onGround;
	public int comboCount;
	public int bonusTimer;
	public int bonusOffset;
	public int[] levelData;
	public int blinkTick;
	public int cooldownB;
	public int bossStage;

	private void drawStatusBars() {
		setClip(0, 0, screenWidth, screenHeight);
		if ((dirtyFlags & 1) != 0) {
			drawSpriteAt(633, 0, 0);
			drawSpriteAt(638, 0, 192);
			getText(99).length();
			foreground.drawSoftKey(99, 152);
		}

		// energy gauge, flashing while blinkTick runs
		if (blinkTick > 0 || (dirtyFlags & 4) != 0) {
			// Restricts drawing to the 43x5 gauge rectangle and redraws sprite 633 there, erasing
			// the old bar before the new length is filled.
			setClip(8, 20, 43, 5);
			drawSpriteAt(633, 0, 0);
			setClip(0, 0, screenWidth, screenHeight);
			// Bar length is proportional to 43 pixels; energy 50 gives 2150/100 = 21 pixels.
			int k = (energy * 43) / 100;
			if (energy > 0 && k > 0) {
				// Out of every 150 blinkTick units, 100 draw the red bar and 50 draw it white,
				// giving the flash; blinkTick 120 gives 120 % 150 = 120, so white.
				if (blinkTick % 150 < 100) {
					fillClippedRect(8, 20, k, 1, 0xA70000);
					fillClippedRect(8, 21, k, 1, 0xB40000);
					fillClippedRect(8, 22, k, 1, 0xA20000);
					fillClippedRect(8, 23, k, 1, 0x880000);
					fillClippedRect(8, 24, k, 1, 0x940000);
				} else {
					fillClippedRect(8, 20, k, 1, 0xF3F3F3);
					fillClippedRect(8, 21, k, 1, 0xFFFFFF);
					fillClippedRect(8, 22, k, 1, 0xEEEEEE);
					fillClippedRect(8, 23, k, 1, 0xD4D4D4);
					fillClippedRect(8, 24, k, 1, 0xE0E0E0);
				}
			}
		}

		// ammo gauge; on stage 10 its colour follows the boss stage
		if (cooldownB > 0 || (dirtyFlags & 32) != 0) {
			// On stage 10 the empty part of the bar shows the colour the next boss stage fills
			// with: yellow behind green, red behind yellow, black behind red.
			if (stage == 10) {
				switch (bossStage) {
				case 0:
					fillClippedRect(58, 200, 61, 4, 0xB4B400);
					break;

				case 1:
					fillClippedRect(58, 200, 61, 4, 0xB40000);
					break;

				case 2:
					fillClippedRect(58, 200, 61, 4, 0);
					break;
				}
			} else {
				fillClippedRect(58, 200, 61, 5, 0);
			}
			if (ammo > 0) {
				// maxAmmo must be non-zero here. With ammo 1 and maxAmmo 100 the length rounds to
				// 0, and the next line raises it to 1 so any remaining ammo stays visible.
				int l3 = (ammo * 61) / maxAmmo;
				if (l3 <= 0 && ammo > 0)
					l3 = 1;
				if (cooldownB % 150 < 100) {
					if (stage == 10) {
						switch (bossStage) {
						case 0:
							fillClippedRect(58, 200, l3, 1, 0x00A700);
							fillClippedRect(58, 201, l3, 1, 0x00B400);
							fillClippedRect(58, 202, l3, 1, 0x008800);
							fillClippedRect(58, 203, l3, 1, 0x009400);
							break;

						case 1:
							fillClippedRect(58, 200, l3, 1, 0xA7A700);
							fillClippedRect(58, 201, l3, 1, 0xB4B400);
							fillClippedRect(58, 202, l3, 1, 0x888800);
							fillClippedRect(58, 203, l3, 1, 0x949400);
							break;

						case 2:
							fillClippedRect(58, 200, l3, 1, 0xA70000);
							fillClippedRect(58, 201, l3, 1, 0xB40000);
							fillClippedRect(58, 202, l3, 1, 0x880000);
							fillClippedRect(58, 203, l3, 1, 0x940000);
							break;
						}
					} else {
						fillClippedRect(58, 200, l3, 1, 0xA70000);
						fillClippedRect(58, 201, l3, 1, 0xB40000);
						fillClippedRect(58, 202, l3, 1, 0x880000);
						fillClippedRect(58, 203, l3, 1, 0x940000);
					}
				} else {
					fillClippedRect(58, 200, l3, 1, 0xF3F3F3);
					fillClippedRect(58, 201, l3, 1, 0xFFFFFF);
					fillClippedRect(58, 202, l3, 1, 0xD4D4D4);
					fillClippedRect(58, 203, l3, 1, 0xE0E0E0);
				}
			}
		}

		if ((dirtyFlags & 16) != 0) {
			// Clears a 40-pixel strip and draws one icon per life, 8 pixels apart, so five icons
			// fill it.
			fillClippedRect(127, 6, 40, 19, 0x1B1F1C);
			for (int i = 0; i < lives2; i++)
				drawSpriteAt(643, 127 + i * 8, 6);

		}
		if ((dirtyFlags & 2) != 0) {
			// Draws one icon fewer than bonusCount2, 13 pixels apart; a count of 0 or 1 draws
			// none.
			for (int j = 0; j < bonusCount2 - 1; j++)
				drawSpriteAt(648, 7 + j * 13, 6);

		}
		dirtyFlags = 0;
	}

	private void renderFrame(boolean flag) {
		// lastKeyCode 6 forces the flag passed to drawSortedActors to true.
		if (lastKeyCode == 6)
			flag = true;
		drawStatusBars();

		setClip(0, 32, screenWidth, 160);
		renderFrame();

		setClip(0, 32, screenWidth, 160);
		resetClip();
		enableClip();
		drawSortedActors(flag);
		// Camera values are fixed point with 8 fraction bits, and the arithmetic shift rounds
		// down; cameraX 4736 gives -4736 >> 8 = -19.
		int i = -cameraX >> 8;
		int j = -cameraY >> 8;

		setClip(0, 32, screenWidth, 160);
		drawHazardBlocks(backdropPhase, i, j);
		if (lastKeyCode == 5) {

			setClip(0, 32, screenWidth, 160);
			// Black bars grow from the top and bottom of the play area as tick rises; tick 320
			// gives bars 20 pixels high.
			fillClippedRect(0, 32, screenWidth, tick >> 4, 0);
			fillClippedRect(0, screenHeight - (tick >> 4) - 16, screenWidth, tick >> 4, 0);
			actors[0].stop();
		}
		if (messageId > 0 && lastKeyCode == 19)
			showMessage(messageId);
		// Shown for 300 of every 500 tick units, so the sprite blinks.
		if (tick % 500 > 200 && lastKeyCode == 2)
			drawSpriteAt(1398, (screenWidth >> 1) - 34, (screenHeight >> 1) - 6);
		if (tick % 500 > 200 && onGround) {
			audioPlayer.addItem(1432, false, false, 65536);
			audioPlayer.frame = stage != 5 ? 0 : 1;
			// levelData holds six ints per selected entry. Element 4 is compared with half of
			// mapWidth to put the sprite 58 pixels left or right of centre.
			if (levelData[selected * 6 + 4] < mapWidth >> 1)
				audioPlayer.place((screenWidth >> 1) - 58, (screenHeight >> 1) - 28, false);
			else
				audioPlayer.place((screenWidth >> 1) + 58, (screenHeight >> 1) - 28, false);
		}
		// Actor 0's vertical position in whole pixels, compared below with the same levelData
		// element.
		int k = actors[0].posY >> 8;
		if (comboCount > 1) {
			audioPlayer.addItem(2184, false, false, 65536);
			audioPlayer.frame = comboCount - 2;
			int l = 0;
			// Past 800, l alternates between 0 and 2 with the parity of bonusTimer, so the counter
			// jitters upward.
			if (bonusTimer > 800)
				l = bonusTimer % 2 << 1;
			audioPlayer.place((screenWidth >> 1) + bonusOffset, (screenHeight >> 1) - 10 - l, false);
			// Below 200 the second sprite is shown steadily; between 200 and 799 it appears only
			// for the upper half of each 100-unit cycle.
			if (bonusTimer < 800 && (bonusTimer % 100 > 50 || bonusTimer < 200)) {
				audioPlayer.addItem(2271, false, false, 65536);
				// The frame follows the combo band: 2 to 4 gives 0, 5 to 8 gives 1, 9 to 10 gives
				// 2.
				if (comboCount > 1 && comboCount <= 4)
					audioPlayer.frame = 0;
				else
				if (comboCount > 4 && comboCount <= 8)
					audioPlayer.frame = 1;
				else
				if (comboCount > 8 && comboCount <= 10)
					audioPlayer.frame = 2;
				audioPlayer.place((screenWidth >> 1) + bonusOffset + 4, (screenHeight >> 1) - 10, false);
			}
		}
		// Stages 2, 4, 6, 8 and 10 never show this sprite. Its side depends on whether actor 0 is
		// below or above the levelData element.
		if (tick % 500 > 200 && combo > 3000 && stage != 2 && stage != 4 && stage != 6 && stage != 8 &&
				stage != 10 && lastKeyCode == 3)
			if (k > levelData[selected * 6 + 4]) {
				audioPlayer.addItem(1432, false, false, 65536);
				audioPlayer.frame = 2;
				audioPlayer.place((screenWidth >> 1) - 58, (screenHeight >> 1) - 28, true);
			} else {
				audioPlayer.addItem(1432, false, false, 65536);
				audioPlayer.frame = 2;
				audioPlayer.place((screenWidth >> 1) + 58, (screenHeight >> 1) - 28, false);
			}
		if (lastKeyCode == 6 || lastKeyCode == 20)
			setAlpha(355 - (tick >> 2));
		if (lastKeyCode == 8)
			fillClippedRect(0, 16, screenWidth, screenHeight - 16, 0);
		// Alpha rises from 0 once tick passes 2000; tick 2400 gives 400 >> 2 = 100.
		if (lastKeyCode == 18 && tick > 2000)
			setAlpha(tick - 2000 >> 2);

		// Pairs with the enableClip call made before the actors were drawn.
		disableClip();
	}

	private void showMessage(int i) {
		// Ids 1 to 13 mark bit 0x40 in dirtyFlags even though they draw no banner.
		if (i >= 1 && i <= 13)
			dirtyFlags |= 0x40;
		switch (i) {
		// Unlisted ids, including 1, return without drawing.
		default:
			return;

		case 21:
			drawBanner(18, 40, getText(64), 1);
			break;

		case 24:
			drawBanner(140, 40, getText(26), 0);
			break;

		case 23:
			drawBanner(140, 40, getText(25), 0);
			break;

		case 25:
			drawBanner(140, 40, getText(72), 1);
			break;

		case 22:
			drawBanner(4, 40, getText(24), 1);
			break;

		case 15:
			drawBanner(22, 40, getText(66), 1);
			break;

		case 14:
			drawBanner(22, 40, getText(65), 1);
			break;

		case 16:
			drawBanner(18, 40, getText(67), 1);
			break;

		case 17:
			drawBanner(18, 40, getText(68), 1);
			break;

		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			return;

		case 18:
			drawBanner(18, 40, getText(69), 1);
			break;

		case 19:
			drawBanner(18, 40, getText(70), 1);
			break;

		case 20:
			drawBanner(18, 40, getText(71), 1);
			break;
		}
	}

	// Draws a message box that opens horizontally a little more each call, then the wrapped text.
	private void drawBanner(int i, int j, String s, int k) {
		// Right-hand limit that the box must not cross.
		int l = screenWidth - 6;
		comboTimer += 10;
		int i1 = background.measureWidth(s, 0, s.length());
		// The text width is capped at screenWidth - 30, and longer text wraps within that width.
		if (i1 > screenWidth - 30)
			i1 = screenWidth - 30;
		int j1 = j;
		// Centres the box on x i, shifts it left to end at l, then keeps it at least 4 from the
		// left edge. With screenWidth 176, i 140 and width 100, k1 goes from 90 to 70.
		int k1 = i - i1 / 2;
		if (k1 + i1 > l)
			k1 = l - i1;
		if (k1 < 4)
			k1 = 4;
		int l1 = i1 + 4;
		int i2 = background.measureWrapped(s, 0, s.length(), i1, 1) + 5;
		// With width 100, l1 is 104 and comboTimer stops at 52, so the box opens fully on the
		// sixth call.
		if (comboTimer > l1 / 2) {
			comboTimer = l1 / 2;
			clamped = true;
		} else {
			clamped = false;
		}
		// The clip matches the currently open part of the box, so the text drawn afterwards is
		// revealed as the box widens.
		setClip(k1 + i1 / 2 - comboTimer - 1, j1 - 1, comboTimer * 2 + 2, i2 + 2 + 3);
		fillClippedRect(k1 + i1 / 2 - comboTimer - 1, j1 - 1, comboTimer * 2 + 2, i2 + 2, 0xFFFFFF);
		fillClippedRect(k1 + i1 / 2 - comboTimer, j1, comboTimer * 2, i2, 0);
		// A k above zero draws white text; otherwise the text is red.
		if (k > 0)
			background.setColor(255, 255, 255);
		else
			background.setColor(255, 0, 0);
		background.drawWrapped(s, 0, s.length(), i1, k1 + 1, j + 2, 0, 1);
	}

	private void drawMenu() {
		String s = new String();
		int i = 1;
		int j = 0;
		int k = 13;
		int l = 13;
		int i1 = 20;
		setClip(0, 0, screenWidth, screenHeight);
		fillClippedRect(0, 0, screenWidth, screenHeight, 0);
		fillClippedRect(0, 0, screenWidth, 23, 0xFFFFFF);
		fillClippedRect(1, 1, 174, 21, 0x3A3D3E);
		fillClippedRect(0, 43, screenWidth, 1, 0xFFFFFF);
		fillClippedRect(0, 140, screenWidth, 1, 0xFFFFFF);
		fillClippedRect(0, 180, screenWidth, 1, 0xFFFFFF);
		background.setColor(255, 255, 255);
		// k: marker x on the progress track, j: number of filled dots, l/i1: highlighted column
		switch (stage) {
		// Stage 0 shows a still marker and no filled dots.
		case 0:
			k = 13;
			i = 1;
			l = 11;
			i1 = 23;
			s = getText(0);
			break;

		case 1:
			// The marker moves one pixel per 64 tick units and is capped 24 pixels past its start;
			// tick 640 puts it at 23.
			k += (tick * 4) >> 8;
			if (k > 37)
				k = 37;
			// Stage 1 fills a dot every 128 tick units up to 6; later stages fill one per 64
			// units, each cap adding six dots.
			j = tick >> 7;
			if (j > 6)
				j = 6;
			i = 2;
			i1 = 20;
			l = 33;
			s = getText(1);
			break;

		case 3:
			k = 37 + ((tick * 4) >> 8);
			if (k > 61)
				k = 61;
			j = tick >> 6;
			if (j > 12)
				j = 12;
			i = 3;
			i1 = 20;
			l = 56;
			s = getText(2);
			break;

		case 5:
			k = 61 + ((tick * 4) >> 8);
			if (k > 85)
				k = 85;
			j = tick >> 6;
			if (j > 18)
				j = 18;
			i = 4;
			i1 = 30;
			l = 73;
			s = getText(3);
			break;

		case 7:
			k = 85 + ((tick * 4) >> 8);
			if (k > 109)
				k = 109;
			j = tick >> 6;
			if (j > 24)
				j = 24;
			i = 5;
			i1 = 33;
			l = 100;
			s = getText(4);
			break;

		case 9:
			k = 109 + ((tick * 4) >> 8);
			if (k > 133)
				k = 133;
			j = tick >> 6;
			if (j > 30)
				j = 30;
			i = 6;
			i1 = 36;
			l = 129;
			s = getText(5);
			break;
		}
		fillClippedRect(l, 44, i1, 96, 0x520000);
		fillClippedRect(l, 44, 1, 96, 0x06467A72);
		fillClippedRect(l + i1, 44, 1, 96, 0x06467A72);
		drawSpriteAt(866, 13, 51);
		// The track has 38 dots 4 pixels apart starting at x 13; the first j are white and the
		// rest grey.
		for (int k1 = j; k1 < 38; k1++)
			fillClippedRect(k1 * 4 + 13, 122, 2, 2, 0x929292);

		for (int l1 = 0; l1 < j; l1++)
			fillClippedRect(l1 * 4 + 13, 122, 2, 2, 0xFFFFFF);

		if (tick % 400 > 200)
			drawSpriteAt(648, k, 118);
		// The heading is text 107, a space and the stage number i.
		background.drawText((new StringBuffer()).append(getText(107)).append(" ").append(i).toString(), 0,
				(new StringBuffer()).append(getText(107)).append(" ").append(i).toString().length(), screenWidth >> 1, 8, 1);

		background.drawText(s, 0, s.length(), screenWidth >> 1, 28, 1);
		drawSpriteAt(1166, 2, 138);
		String s1 = " ";
		// Stages without a description here fall back to a single space.
		if (stage == 0)
			s1 = getText(6);
		if (stage == 1)
			s1 = getText(7);
		if (stage == 3)
			s1 = getText(8);
		if (stage == 5)
			s1 = getText(9);
		if (stage == 7)
			s1 = getText(10);
		if (stage == 9)
			s1 = getText(11);
		int j1 = foreground.measureWrapped(s1, 0, s1.length(), 108, 1);
		// Wraps the description at 108 pixels and centres it vertically on y 162 using half its
		// measured height.
		foreground.drawWrapped(s1, 0, s1.length(), 108, 68, 162 - (j1 >> 1), 0, 1);

		drawSpriteAt(638, 0, 192);
		getText(99).length();
		foreground.drawSoftKey(99, 152);
		getText(100).length();
		foreground.drawSoftKey(100, 22);
	}
}
