import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
	private static int[] intBuffer;
	private static int bufferLength;
	private static int bufferPos;
	private static byte[] idatChunkType = "IDAT".getBytes();
	private static int pendingCount;
	private static boolean pendingFlag;
	private static boolean loaded = false;
	private static int ghSpriteId;
	private static Sprite[] sprites3;
	private static Mover[] mSprites;
	private static int[] ghKtActions;
	private static int[] ghKtKind;
	private static short[] sfTable;

	// Starts an action: snaps the sprite to the tile grid and sets up its extent and probes
	private static void begin(Sprite sprite, int action)
	{
		sprite.action = action;
		sprite.anchorY = 0;
		sprite.offsetX = 0;
		sprite.offsetY = 0;
		sprite.correctionX = 0;
		sprite.correctionY = 0;
		// The probe that decides the start edge is the one selected by ghModeRef; when it is
		// flipped the edge is taken from the far end of the extent instead of posX/posY.
		boolean probeFlipped = mSprites[ghSpriteId * 3 + sprites3[ghSpriteId].ghModeRef].flipped;
		int edgeX = sprite.posX + (probeFlipped ? sprite.extentX : 0);
		int edgeY = sprite.posY + (probeFlipped ? sprite.extentY : 0);
		// If the opposite probe (index 2 when not flipped, index 0 when flipped) is in contact,
		// its stored offset is pulled back out of the edge before snapping.
		if ((probeFlipped ? mSprites[ghSpriteId * 3].state : mSprites[ghSpriteId * 3 + 2].state) != 0)
		{
			edgeX -= probeFlipped ? mSprites[ghSpriteId * 3].offsetX : mSprites[ghSpriteId * 3 + 2].offsetX;
			edgeY -= probeFlipped ? mSprites[ghSpriteId * 3].offsetY : mSprites[ghSpriteId * 3 + 2].offsetY;
		}
		if (action == 25)
		{
			edgeX += sprite.extentX;
			edgeY += sprite.extentY;
		}
		// Positions are fixed point with 1024 units per tile, so shifting by 10 gives the tile
		// index; for example posY 5500 lies in tile 5 and snaps to 5120.
		int tileX = scanLeftEdge(edgeX, 10, !sprite.facingRight);
		int tileY = edgeY >> 10;
		// Actions 2 and 23 step one tile toward the facing side, 2 also one tile down; 27 steps
		// only when facing right, and 25 only steps down.
		if (action == 2)
		{
			tileX += sprite.facingRight ? 1 : -1;
			tileY++;
		}
		else if (action == 23)
		{
			tileX += sprite.facingRight ? 1 : -1;
		}
		else if (action == 27)
		{
			tileX += sprite.facingRight ? 1 : 0;
		}
		else if (action == 25)
		{
			tileY++;
		}
		int snapX = tileX << 10;
		int snapY = tileY << 10;
		switch (action)
		{
			case 0: // '\0'
			case 4: // '\004'
			case 25: // '\031'
				sprite.attached = true;
				if (action == 0)
				{
					// Places the body one unit outside the snapped tile on the facing side, so the
					// tip ends up just past the tile edge rather than inside it.
					sprite.extentX = sprite.facingRight ? (snapX - 1) - sprite.posX
							  : ((snapX + 1024) + 1) - sprite.posX;
					sprite.extentY = (snapY + 1) - sprite.posY;
				}
				else
				{
					sprite.extentX = 0;
					// An extent of (0, -1536) means the tip sits 1.5 tiles straight above
					// posX/posY; the +1 on posY keeps the base one unit below that span.
					sprite.extentY = -1536;
					sprite.posX = sprite.facingRight ? (snapX - 1)
							  : (snapX + 1024) + 1;
					sprite.posY = (snapY + 1536) + 1;
				}
				ghHookupSlope(sprite.facingRight, snapX, snapY);
				return;

			case 1: // '\001'
				// A small 3-unit drop, and both end probes lose contact so the next trace starts
				// from scratch.
				sprite.posY += 3;
				mSprites[ghSpriteId * 3 + 2].state = 0;
				mSprites[ghSpriteId * 3].state = 0;
				return;

			case 2: // '\002'
			case 5: // '\005'
				sprite.attached = true;
				sprite.extentX = 0;
				sprite.extentY = -1536;
				sprite.posX = sprite.facingRight ? snapX - 1
						  : (snapX + 1024) + 1;
				sprite.posY = (snapY + 1536) + 1;
				ghHookupSlope(sprite.facingRight, snapX, snapY);
				return;

			case 3: // '\003'
				sprite.attached = true;
				return;

			case 6: // '\006'
				sprite.posX += sprite.extentX;
				sprite.posY += sprite.extentY;
				sprite.extentX = 0;
				sprite.extentY = -10;
				return;

			case 7: // '\007'
				sprite.extentX = 0;
				sprite.extentY = -10;
				return;

			case 8: // '\b'
				// anchorY is recorded here so applyTimedPhase can place the sprite relative to it
				// when action 8 reaches its duration.
				sprite.anchorY = sprite.posY;
				sprite.attached = true;
				return;

			case 9: // '\t'
				sprite.attached = true;
				sprite.extentX = 0;
				sprite.extentY = -1536;
				// Hangs a quarter tile in from the tile edge (768 or 256 of 1024), mirrored by
				// facing.
				sprite.posX = sprite.facingRight ? (snapX + 768) - 1
						  : (snapX + 256) + 1;
				sprite.posY = (snapY + 1536) + 1;
				return;

			case 10: // '\n'
			case 16: // '\020'
			case 17: // '\021'
				return;

			case 11: // '\013'
				sprite.posX += sprite.extentX;
				sprite.posY += sprite.extentY + 1536;
				sprite.extentX = 0;
				sprite.extentY = -1536;
				return;

			case 13: // '\r'
				sprite.posY -= 384;
				sprite.extentY += 384;
				return;

			case 14: // '\016'
				sprite.offsetX = sprite.facingRight ? 192 : -192;
				sprite.offsetY = 96;
				sprite.extentX -= sprite.facingRight ? 192 : -192;
				sprite.extentY -= 96;
				return;

			case 15: // '\017'
				ghHookupSlope(sprite.facingRight, snapX, snapY);
				return;

			case 18: // '\022'
				sprite.attached = true;
				sprite.extentX = 0;
				sprite.extentY = -1536;
				sprite.posX = sprite.facingRight ? snapX - 1
						  : (snapX + 1024) + 1;
				// Unlike cases 2 and 5, posY has no +1 here, so the base sits exactly 1.5 tiles
				// below the snapped row.
				sprite.posY = snapY + 1536;
				ghHookupSlope(sprite.facingRight, snapX, snapY);
				return;

			case 19: // '\023'
				sprite.posY -= 64;
				return;

			case 20: // '\024'
			{
				sprite.attached = true;
				sprite.extentX = 0;
				int subX;
				// Only when posX is more than 32 units from either tile edge is the hookup point
				// moved by a quarter or three-quarter tile; near an edge the plain snap is used.
				if ((subX = sprite.posX & 0x3ff) > 32 && subX < 992)
				{
					int shift = 768;
					if (subX >= 512)
					{
						shift = 256;
					}
					if (subX < 512 && !sprite.facingRight)
					{
						// Facing left in the left half turns the 768 shift into -256, so the
						// hookup moves right of the snap instead of left.
						shift = -(1024 - shift);
					}
					ghHookupSlope(sprite.facingRight, snapX - shift, snapY);
					return;
				}
				ghHookupSlope(sprite.facingRight, snapX, snapY);
				return;
			}

			case 21: // '\025'
			case 22: // '\026'
			{
				sprite.attached = true;
				sprite.extentX = 0;
				if (action == 21)
				{
					sprite.posY += 512;
				}
				else if (action == 22)
				{
					sprite.posY = snapY + 1536;
				}
				int dir = sprite.facingRight ?
						  1 : -1;
				// Sets the tip probe to travel along the facing direction at one tile per unit
				// (velX ±1024) with state 8 for right and 9 for left.
				mSprites[ghSpriteId * 3].targetX = sprite.posX;
				mSprites[ghSpriteId * 3].targetY = sprite.extentY;
				mSprites[ghSpriteId * 3].offsetX = 0;
				mSprites[ghSpriteId * 3].velX = dir * 1024;
				mSprites[ghSpriteId * 3].velY = 0;
				mSprites[ghSpriteId * 3].state = sprite.facingRight ? 8 : 9;
				return;
			}

			case 23: // '\027'
				sprite.attached = true;
				sprite.extentX = 0;
				sprite.posX = sprite.facingRight ? snapX - 1
						  : (snapX + 1024) + 1;
				ghHookupSlope(sprite.facingRight, snapX, snapY);
				return;

			case 24: // '\030'
				sprite.extentY = -1536;
				sprite.posY = snapY + 1536;
				// Nudges posX by one unit when it sits exactly on the snap or a full tile away, so
				// it never lies on a tile boundary.
				if (abs(sprite.posX - snapX) >= 1024 || abs(sprite.posX - snapX) == 0)
				{
					sprite.posX += sprite.facingRight ? 1 : -1;
				}
				tryFloorLink(mSprites[ghSpriteId * 3], snapX, snapY, 0, 1024, 0, 0, false);
				mSprites[ghSpriteId * 3 + 2].state = 0;
				return;

			case 26: // '\032'
				break;

			case 27: // '\033'
				sprite.posX = snapX;
				break;

			case 29: // '\035'
				sprite.extentY = -1536;
				sprite.posY += 1536;
				sprite.posX += sprite.facingRight ? 1024 : -1024;
				sprite.attached = false;
				mSprites[ghSpriteId * 3 + 2].state = 0;
				mSprites[ghSpriteId * 3].state = 0;
				return;

			case 30: // '\036'
				// Keeps posX one unit inside the tile on the facing side and two units above the
				// snapped row.
				sprite.posX = snapX + (sprite.facingRight ? 1 : 1023);
				sprite.attached = false;
				sprite.posY = (snapY - 2);
				tryFloorLink(mSprites[ghSpriteId * 3 + 2], sprite.posX, snapY - 2, 0, 0, 1024, 0, true);
				mSprites[ghSpriteId * 3].state = 0;
				return;

			default:
				sprite.extentX = 0;
				sprite.extentY = -1536;
				sprite.attached = false;
				return;
		}
		// actions 26 and 27 settle on the floor probe
		sprite.attached = false;
		sprite.posY = snapY;
		tryFloorLink(mSprites[ghSpriteId * 3 + 2], snapX, snapY, 0, 0, 1024, 0, true);
		mSprites[ghSpriteId * 3].state = 0;
	}

	// Applies the timed adjustments of an action while it runs
	private static void applyTimedPhase(Sprite sprite, int kind, int time)
	{
		// Each update spans 30 time units, so midway is 1 only on the single frame whose window
		// contains half the duration.
		int midway = sprite.elapsed <= sprite.duration / 2
				&& sprite.elapsed + 30 > sprite.duration / 2 ? 1 : 0;
		switch (kind)
		{
			case 8: // '\b'
				if (sprite.elapsed == sprite.duration)
				{
					sprite.posY = sprite.anchorY - 1536 - 1;
					return;
				}
				break;

			case 12: // '\f'
				if (midway != 0)
				{
					sprite.offsetY = -160;
					sprite.extentY += 160;
				}
				break;

			case 16: // '\020'
			case 17: // '\021'
				if (sprite.elapsed < sprite.duration)
				{
					// Kind 16 walks the table from 0 to 128 over the duration and kind 17 from 128
					// to 256; indexes wrap at 512 and the +128 lookup gives the second axis.
					int delay = kind == 16 ? 128 * sprite.elapsed / sprite.duration
							  : 128 + (128 * sprite.elapsed) / sprite.duration;
					// The correction cancels the stored extent and replaces it with a 1536-long
					// reach rotated by the table value, mirrored in X by facing.
					sprite.correctionX = -sprite.extentX + (sprite.facingRight ? 1 : -1) * ((1536 * sfTable[delay & 0x1FF]) >> 10);
					sprite.correctionY = -sprite.extentY - ((1536 * sfTable[(delay + 128) & 0x1FF]) >> 10);
					return;
				}
				break;

			default:
				break;
		}
	}

	//[CN] Action Start
	//[JP] アクション開始
	private static void startMove(Sprite sprite, int kind, int amount, int value, int variant, int duration)
	{
		sprite.kind = kind;
		sprite.amount = amount;
		sprite.value = value;
		sprite.variant = variant;
		sprite.duration = duration;
		sprite.elapsed = 0;
		sprite.target = 0;
		switch (kind)
		{
			case 1: // '\001'
				sprite.target = sprite.facingRight ? 100 : -100;
				// The step is stored scaled by 1024 so the ramp from vx to ±100 keeps its
				// fraction; duration must be non-zero here.
				sprite.step = ((sprite.target - sprite.vx) << 10) / sprite.duration;
				sprite.start = sprite.vx;
				return;

			case 4: // '\004'
			case 12: // '\f'
				// Positive values are negated and non-positive ones become 0, so value is never
				// positive afterwards.
				sprite.value = sprite.value <= 0 ? 0 : -sprite.value;
				return;

			case 5: // '\005'
				sprite.step = 1536;
				return;

			case 13: // '\r'
				sprite.step = sprite.vx;
				sprite.start = sprite.vy;
				break;

			case 19: // '\023'
				// Kind 19 ignores the given duration; computeVelocity drains elapsed in 100-unit
				// steps instead.
				sprite.duration = 1000;
				return;

			default:
				break;
		}
	}

	// Per-frame velocity of the current move, turned along the active probe's surface where needed
	private static void computeVelocity(Sprite sprite, int kind, int argX, int argY)
	{
		boolean handled = false;
		sprite.deltaX = 0;
		sprite.moveX = 0;
		sprite.deltaY = 0;
		sprite.moveY = 0;
		boolean triggered = false;
		switch (kind)
		{
			case 4: // '\004'
			case 9: // '\t'
			case 10: // '\n'
			case 20: // '\024'
			case 21: // '\025'
				triggered = sprite.elapsed == 0;
				break;

			case 11: // '\013'
			case 12: // '\f'
			case 13: // '\r'
				// Fires only on the 30-unit frame whose window covers the variant time.
				triggered = sprite.elapsed <= sprite.variant && sprite.elapsed + 30 > sprite.variant;
				break;

			default:
				break;
		}
		switch (kind)
		{
			case 0: // '\0'
			case 15: // '\017'
				if (sprite.elapsed == 0)
				{
					int speedSq = kind != 15 ?
							  sprite.vx * sprite.vx + sprite.vy * sprite.vy : 1505536;
					int minSpeed = sprite.amount;
					int scale = sprite.value;
					int speed;
					if ((speed = (isqrt(speedSq) * scale) >> 10) < minSpeed)
					{
						speed = minSpeed;
					}
					// power and fade are 16.16 style factors; fade drops by 9050 on each kind 15
					// launch, so repeated launches weaken.
					int launch = (kind != 15) ? (speed * sprite.power) >> 16 : (speed * sprite.fade) >> 16;
					if (kind == 15)
					{
						sprite.fade -= 9050;
					}
					if (kind == 0 && sprite.power < 35000)
					{
						sprite.power = 35000;
					}
					if (sprite.variant == 1)
					{
						// The two variants split the launch into a steep angle (265, 989) or a
						// shallower one (658, 784), each pair about a unit vector times 1024.
						sprite.deltaX = ((launch * 265) >> 10) * (sprite.facingRight ? 1 : -1);
						sprite.deltaY = -((launch * 989) >> 10);
					}
					else
					{
						sprite.deltaX = ((launch * 658) >> 10) * (sprite.facingRight ? 1 : -1);
						sprite.deltaY = -((launch * 784) >> 10);
					}
					if (kind == 15 && sprite.vy > 0)
					{
						sprite.deltaY += (sprite.vy * 500) >> 10;
						sprite.deltaY -= 100;
					}
					sprite.vx = 0;
					sprite.vy = 0;
				}
				break;

			case 1: // '\001'
				if (sprite.elapsed < sprite.duration)
				{
					int startPos = sprite.start + sprite.step * (sprite.elapsed);
					// Uses the ramp position one 30-unit frame ahead, capped at the duration, and
					// divides out the 1024 scale.
					int endPos = sprite.start + sprite.step * (min(sprite.elapsed + 30, sprite.duration));
					sprite.deltaX = (endPos - startPos) / 1024;
				}
				else
				{
					sprite.moveX = -sprite.vx;
					sprite.moveY = -sprite.vy;
					handled = true;
				}
				break;

			case 2: // '\002'
				if (sprite.elapsed == 0)
				{
					sprite.vy = 0;
					sprite.vx = 0;
					sprite.deltaX = sprite.facingRight ? sprite.amount : -sprite.amount;
				}
				break;

			case 3: // '\003'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = (sprite.extentX << 10) / sprite.duration;
					sprite.deltaY = ((sprite.extentY + 1536) << 10) / sprite.duration;
				}
				else if (sprite.elapsed == sprite.duration)
				{
					sprite.deltaX = -sprite.vx;
					sprite.deltaY = -sprite.vy;
					sprite.posX += sprite.extentX;
					sprite.posY += 1536 + sprite.extentY;
					sprite.extentX = 0;
					sprite.extentY = -1536;
				}
				break;

			case 12: // '\f'
				if (sprite.elapsed < sprite.variant)
				{
					sprite.deltaY = -sprites3[ghSpriteId].gravity * 30 / 1024;
				}
				// fall through
			case 4: // '\004'
				if (triggered)
				{
					int vy = sprite.vy;
					// Solves for the upward speed that reaches the requested height; value was
					// made non-positive in startMove, so energy never exceeds vy squared in that
					// term.
					int energy = sprite.vy * sprite.vy / 1024 + 17600 * sprite.value;
					sprite.deltaX = sprite.facingRight ? sprite.amount : -sprite.amount;
					sprite.deltaY = -vy - isqrt(vy * vy - energy);
				}
				break;

			case 5: // '\005'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = (((sprite.facingRight ? 1 : -1) * sprite.amount) << 10) / sprite.duration;
					sprite.deltaY = (-sprite.step << 10) / sprite.duration;
				}
				else if (sprite.elapsed == sprite.duration)
				{
					sprite.deltaX = -sprite.vx;
					sprite.deltaY = -sprite.vy;
				}
				break;

			case 6: // '\006'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = -sprite.vx;
					sprite.deltaY = -sprite.vy;
				}
				break;

			case 7: // '\007'
				sprite.deltaX = -sprite.vx + (sprite.vx * sprite.amount) / 1024;
				break;

			case 8: // '\b'
				sprite.deltaX = (abs(sprite.vx) - sprite.amount) * (sprite.facingRight ? -1 : 1);
				break;

			case 9: // '\t'
			case 20: // '\024'
				if (triggered)
				{
					if (kind == 9)
					{
						sprite.vy = 0;
					}
					sprite.deltaX = sprite.facingRight ? sprite.amount : -sprite.amount;
					sprite.deltaY = sprite.value;
				}
				break;

			case 10: // '\n'
			case 11: // '\013'
				if (triggered)
				{
					sprite.deltaX = (sprite.facingRight ? sprite.amount : -sprite.amount) - sprite.vx;
					sprite.deltaY = sprite.value - sprite.vy;
				}
				break;

			case 13: // '\r'
				if (sprite.elapsed < sprite.variant && !triggered)
				{
					sprite.deltaX = -sprite.vx;
					sprite.deltaY = -sprite.vy - sprites3[ghSpriteId].gravity * 30 / 1024;
				}
				else if (triggered)
				{
					sprite.deltaX = sprite.facingRight ? sprite.amount : -sprite.amount;
					sprite.deltaY = sprite.value;
				}
				break;

			case 14: // '\016'
				if (sprite.elapsed == 0)
				{
					// Halves the gap between the current speed and the target amount, both in X
					// and Y.
					sprite.deltaX = (abs(sprite.vx) - (abs(sprite.vx) + sprite.amount >> 1)) * (sprite.facingRight ? -1 : 1);
					sprite.deltaY = abs(sprite.vy) - (abs(sprite.vy) + sprite.value >> 1);
				}
				break;

			case 16: // '\020'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = (sprite.facingRight ? 1 : -1) << 8;
					sprite.deltaY = 0;
				}
				break;

			case 17: // '\021'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = -sprite.vx;
				}
				if (sprite.vy > sprite.value)
				{
					sprite.deltaY = sprite.value - sprite.vy;
					if (sprite.deltaY < -sprite.amount)
					{
						sprite.deltaY = -sprite.amount;
					}
				}
				break;

			case 18: // '\022'
				if (sprite.elapsed == 0)
				{
					sprite.deltaX = -sprite.vx;
				}
				break;

			case 19: // '\023'
				if (sprite.elapsed > 100)
				{
					int steps = sprite.elapsed / 100;
					sprite.deltaX = steps * (sprite.facingRight ? sprite.amount : -sprite.amount);
					// Moves amount once per full 100 units elapsed and keeps the remainder, so no
					// time is lost between frames.
					sprite.elapsed -= steps * 100;
				}
				break;

			case 21: // '\025'
				if (triggered)
				{
					sprite.deltaX = sprite.facingRight ? sprite.amount : -sprite.amount;
					sprite.deltaY = sprite.value;

					// Rotates the move into the frame of the active probe: velX/velY act as the
					// surface normal scaled by 1024, X runs along it and Y up from it.
					int alongX = -mSprites[ghSpriteId * 3 + sprites3[ghSpriteId].ghModeRef].velY * sprite.deltaX / 1024;
					int alongY = mSprites[ghSpriteId * 3 + sprites3[ghSpriteId].ghModeRef].velX * sprite.deltaX / 1024;
					int upX = mSprites[ghSpriteId * 3 + sprites3[ghSpriteId].ghModeRef].velX * sprite.deltaY / 1024;
					int upY = mSprites[ghSpriteId * 3 + sprites3[ghSpriteId].ghModeRef].velY * sprite.deltaY / 1024;
					sprite.moveX = alongX + upX - sprite.vx;
					sprite.moveY = alongY + upY - sprite.vy;
					handled = true;
				}
				break;

			default:
				break;
		}
		if (!handled)
		{
			// Kinds 19 and above move along the probe surface only while it has contact; without
			// contact they produce no move at all.
			if (mSprites[ghSpriteId * 3 + sprites3[ghSpriteId].ghModeRef].state != 0 && kind >= 19)
			{
				int alongX = -mSprites[ghSpriteId * 3 + sprites3[ghSpriteId].ghModeRef].velY * sprite.deltaX / 1024;
				int alongY = mSprites[ghSpriteId * 3 + sprites3[ghSpriteId].ghModeRef].velX * sprite.deltaX / 1024;
				int upX = mSprites[ghSpriteId * 3 + sprites3[ghSpriteId].ghModeRef].velX * sprite.deltaY / 1024;
				int upY = mSprites[ghSpriteId * 3 + sprites3[ghSpriteId].ghModeRef].velY * sprite.deltaY / 1024;
				sprite.moveX = alongX + upX;
				sprite.moveY = alongY + upY;
			}
			else if (kind < 19)
			{
				sprite.moveX = sprite.deltaX;
				sprite.moveY = sprite.deltaY;
			}
		}
	}

	// Advances the action timer by one 30-unit frame, capped at its duration
	private static void advanceTimer(Sprite sprite, int ticks)
	{
		// The ticks argument is not used; each call adds a fixed 30.
		sprite.elapsed = sprite.elapsed + 30 <= sprite.duration ? sprite.elapsed + 30 : sprite.duration;
	}

	// Whether the current probe contact allows interaction in the sprite's posture
	private static boolean canInteract(Sprite sprite)
	{
		if (sprite.hanging)
		{
			// While hanging, only tip-probe states 8, 9, 11, 12 and 17 allow interaction.
			if (mSprites[ghSpriteId * 3].state != 12 && mSprites[ghSpriteId * 3].state != 11 &&
					  mSprites[ghSpriteId * 3].state != 9 && mSprites[ghSpriteId * 3].state != 8 && mSprites[ghSpriteId * 3].state != 17)
			{
				return false;
			}
			return true;
		}
		// On foot the base probe must be in contact and not in state 8, 9 or 17.
		return (mSprites[ghSpriteId * 3 + 2].state != 0 && mSprites[ghSpriteId * 3 + 2].state != 17 &&
				  mSprites[ghSpriteId * 3 + 2].state != 9 && mSprites[ghSpriteId * 3 + 2].state != 8);
	}

	// Traces the three probes (base, middle, tip) along the movement and stores hit distances
	private static void updateHitboxes(Sprite sprite, int f)
	{
		int endX = sprite.posX + sprite.offsetX + (sprite.vx * f) / 1024;
		int endY = sprite.posY + sprite.offsetY + (sprite.vy * f) / 1024;
		// Flag 8 in the action table entry turns off all probe tracing for this kind.
		if ((ghKtActions[ghKtKind[ghSpriteId] * 14 + 8] & 8) == 0)
		{
			int reachX = sprite.extentX + sprite.correctionX;
			int reachY = sprite.extentY + sprite.correctionY;
			int halfX = reachX / 2;
			int halfY = reachY / 2;
			boolean ghFallback = true;
			// Flag 0x80 limits tracing to one probe: the tip when hanging, the base otherwise.
			if ((ghKtActions[ghKtKind[ghSpriteId] * 14 + 8] & 0x80) == 0)
			{
				mSprites[ghSpriteId * 3 + 2].hit = traceLine(mSprites[ghSpriteId * 3 + 2], sprite.posX, sprite.posY, endX, endY, !sprite.hanging, true, false, sprite.facingRight);
				mSprites[ghSpriteId * 3 + 1].hit = traceLine(mSprites[ghSpriteId * 3 + 1], sprite.posX + sprite.extentX / 2, sprite.posY + sprite.extentY / 2, endX + halfX, endY + halfY, false, false, true, sprite.facingRight);
				// An attached tip is not traced and counts as no hit.
				mSprites[ghSpriteId * 3].hit = !sprite.attached
						&& traceLine(mSprites[ghSpriteId * 3], sprite.posX + sprite.extentX, sprite.posY + sprite.extentY, endX + reachX, endY + reachY, sprite.hanging, false, false, sprite.facingRight);
			}
			else if (sprite.hanging)
			{
				mSprites[ghSpriteId * 3 + 2].hit = false;
				mSprites[ghSpriteId * 3 + 1].hit = false;
				mSprites[ghSpriteId * 3].hit = !sprite.attached
						&& traceLine(mSprites[ghSpriteId * 3], sprite.posX + sprite.extentX, sprite.posY + sprite.extentY, endX + reachX, endY + reachY, true, false, false, sprite.facingRight);
			}
			else
			{
				mSprites[ghSpriteId * 3 + 2].hit = traceLine(mSprites[ghSpriteId * 3 + 2], sprite.posX, sprite.posY, endX, endY, true, true, false, sprite.facingRight);
				mSprites[ghSpriteId * 3 + 1].hit = false;
				mSprites[ghSpriteId * 3].hit = false;
				ghFallback = false;
			}
			// retry the tip probe slightly further ahead
			if ((ghKtActions[ghKtKind[ghSpriteId] * 14 + 8] & 0x100) != 0 && !mSprites[ghSpriteId * 3].hit && !sprite.attached && ghFallback)
			{
				mSprites[ghSpriteId * 3].hit = traceLine(mSprites[ghSpriteId * 3], sprite.posX + sprite.extentX, sprite.posY + sprite.extentY, (endX + reachX) + (sprite.facingRight ? 32 : -32), endY + reachY, sprite.hanging, false, false, sprite.facingRight);
				if (mSprites[ghSpriteId * 3].hit && mSprites[ghSpriteId * 3].state != 11 && mSprites[ghSpriteId * 3].state != 12 || mSprites[ghSpriteId * 3].mode == 1)
				{
					mSprites[ghSpriteId * 3].hit = false;
				}
			}
		}
		else
		{
			mSprites[ghSpriteId * 3 + 2].hit = false;
			mSprites[ghSpriteId * 3 + 1].hit = false;
			mSprites[ghSpriteId * 3].hit = false;
		}
		if (mSprites[ghSpriteId * 3 + 2].hit)
		{
			// distSq is measured from each probe's start point; large coordinates can overflow the
			// int square.
			int dx = sprite.posX - mSprites[ghSpriteId * 3 + 2].targetX;
			int dy = sprite.posY - mSprites[ghSpriteId * 3 + 2].targetY;
			mSprites[ghSpriteId * 3 + 2].distSq = dx * dx + dy * dy;
		}
		if (mSprites[ghSpriteId * 3 + 1].hit)
		{
			int dx = sprite.posX + sprite.extentX / 2 - mSprites[ghSpriteId * 3 + 1].targetX;
			int dy = sprite.posY + sprite.extentY / 2 - mSprites[ghSpriteId * 3 + 1].targetY;
			mSprites[ghSpriteId * 3 + 1].distSq = dx * dx + dy * dy;
		}
		if (mSprites[ghSpriteId * 3].hit)
		{
			int dx = sprite.posX + sprite.extentX - mSprites[ghSpriteId * 3].targetX;
			int dy = sprite.posY + sprite.extentY - mSprites[ghSpriteId * 3].targetY;
			mSprites[ghSpriteId * 3].distSq = dx * dx + dy * dy;
		}
	}
}
