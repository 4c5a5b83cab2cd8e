/**
 * Runs the field screen: it moves the character sprite from pointer or key input, checks walls,
 * plays scripted moves and door animations, shows an interaction marker, and starts map events.
 * The constructor builds three sprites: the character (activeLayer), a hidden spare (backLayer)
 * and the marker (overlayLayer). update is the per-frame driver. It calls tryMove, then trySlide
 * if that fails, to place the character, and MapView to detect events. A scripted move (dragState)
 * runs over several later frames before walking input is read again. pendingAction carries
 * follow-up work (audio after a dialogue, the second half of a teleport) across frames. setMode
 * adds or removes the sprites and advances or rewinds both layouts.
 */
public final class FieldController extends Screen {

	/**
	 * During a door opening this is swapped with backLayer, so for those frames it holds the door
	 * animation rather than the walking sprite.
	 */
	private AnimatedSprite activeLayer;			// layer for char move
	private Layout mainStream;
	/**
	 * Set to 8 when moving right, 4 left, 2 down and 1 up, as the input handling in update
	 * assigns; resetFacing maps it to an idle animation.
	 */
	private int facing;							// char direction 

	private AnimatedSprite overlayLayer;

	/**
	 * Scratch position reused by several methods; update reloads it from the sprite with
	 * readPosition before reading it.
	 */
	private int[] playerPos = new int[2];
	/**
	 * Holds the start point of a scripted move, and is also the out-parameter that the MapView
	 * finder calls fill (event type and flag, chest item id, portal key parts).
	 */
	private int[] lastPos = new int[2];
	/**
	 * Frame counter shared by walking, where after 4 frames it switches to the faster speed and
	 * animation set, and by scripted moves, where it is the interpolation step; resetFacing zeroes
	 * it.
	 */
	private int dragSteps;
	private int[] dragState = new int[2]; //dragType, moveFlag
	private int dragAnim;
	/**
	 * Frames a scripted move lasts; the interpolation divides by it, so it must be non-zero
	 * whenever dragState[0] is 5, 6, 7 or 9.
	 */
	private int stepLength;
	/**
	 * Height of animation 0, read once in the constructor; update adds half of it to the sprite's
	 * screen Y before comparing the pointer.
	 */
	public static int cellSize;

	private static final int GAME0_MODE = 1;
	private static final int GAME1_MODE = 2;
	private static final int GAME2_MODE = 3;
	private static final int DOORHIT_MODE  = 4;
	/**
	 * While mode is one of the GAME modes, update and drawOverlay return at once and setMode takes
	 * the sprites out of the session.
	 */
	private int mode;

	/**
	 * 1 to 3 make the next unlocked frame play a sound chosen by the queued prompt; 4 and 5 are
	 * the two stages of a teleport.
	 */
	private int pendingAction;

	/**
	 * Four world-pixel values each; the hotspot code uses entries 2-0 as a width and 3-1 as a
	 * height. For example, southZone is {144, 684, 180, 756}.
	 */
	private final int[] northZone = new int[] { 4*144, 3*156, 17*36, 14*36};
	private final int[] southZone = new int[] { 4*36, 19*36, 5*36, 21*36 };
	private final int[] westZone = new int[] { 1*36, 13*36, 5*36, 14*36};

	/**
	 * Screen rectangle of the current hotspot, recomputed in update whenever the player stands in
	 * one of the three zones and passed to the Blink tap tests.
	 */
	public static int[] hotspotRect = new int[4];

	private boolean needsRefresh;
	/**
	 * Set by tryMove and trySlide when they shift the position sideways off a wall; consumed in
	 * update to replay pendingDx/pendingDy while the pointer is held on the hotspot.
	 */
	private boolean wallHit; //hit wall
	private int pendingDx;
	private int pendingDy;
	private boolean pendingMove;

	/**
	 * True only on frames where the marker is shown; it gates whether a press inside hotspotRect
	 * is read as a move.
	 */
	private boolean hotspotActive = false;
	// input sequence that toggles collision-free movement
	private int[] cheatSequence = new int[] { 128, 128, 8, 64, 2 };
	/**
	 * Position reached in cheatSequence, compared against Game.lastKey once per frame.
	 */
	private int sequenceIndex = 0;
	static boolean cheatEnabled = false;

	private Layout backStream;					// layer for extra layer
	private AnimatedSprite backLayer;			// layer for extra layer
	/**
	 * Walking frames since the last reset; it drives the random encounter check and is cleared by
	 * an encounter or resetStepCount.
	 */
	private int stepCount;

	// FieldController

	FieldController() 
	{
		// initialize field.

		byte[] data;
		{   data = Game.session.getData();

			// The character layout is loaded from the session data and rewound before the sprite
			// is built on it.
			mainStream = new Layout();
			mainStream.load(data, 0, true);
			mainStream.reset();

			// character sprite

			activeLayer = new AnimatedSprite(mainStream,0,0);

			// Places the character at entrance 0 and moves the camera there before the first
			// frame.
			centerOnTile(0);
			
			facing = 2;

			activeLayer.setAnimIfChanged(0);

			// Needs the animation set from the sprite built above, so this must come after the
			// sprite is created.
			cellSize = activeLayer.animSet.getHeight(0);

			Game.session.addSprite(activeLayer);
		}

		{
			// The spare layer uses section 3 of the resource; it stays hidden (flag 32768) until a
			// door opening shows it.
			data = ByteReader.readResource("/TVC");

			data = ByteReader.readSection(data,3);
			
			backStream = new Layout();
			backStream.load(data, 0, true);
			backStream.reset();

			backLayer = new AnimatedSprite(backStream, 0, 0);
			backLayer.addDrawFlags(32768);
			Game.session.addSprite(backLayer);
		}

		// The marker sprite is never added to the session's sprite list; drawOverlay draws it by
		// hand each frame.
		overlayLayer = new AnimatedSprite(Game.session.getLayout(), 0, 0);

		overlayLayer.addDrawFlags(32768);
	}

	public final void onResume()		{}

	public final void onPause()		{}	

	public final void onTouch( int x, int y ) {}

	// update display frame.

	public final void drawOverlay()
	{
		// game-over, continue.
	
		if ( mode == GAME0_MODE || mode == GAME1_MODE || mode == GAME2_MODE ) 
		{	
			// No marker while a GAME mode owns the screen.
			return;
		}
	
		// set cursor position.
	
		MapView.instance.getCameraOffset(playerPos);
	
		// getCameraOffset overwrites playerPos, so the marker is drawn at the camera offset rather
		// than at the character's position.
		overlayLayer.drawAt(
							Game.graphics,
							playerPos[0],
							playerPos[1]
							);	
	}

	// resetFacing

	public final void resetFacing()
	{
		// Clearing dragSteps also resets the walk speed to its slow value and the animation set to
		// the first one.
		dragSteps = 0;

		if( facing == 8 ) 
		{
			activeLayer.setAnimIfChanged(1);
			activeLayer.addDrawFlags(1);
		} else if ( facing == 4 )
		{
			activeLayer.setAnimIfChanged(1);
			activeLayer.clearDrawFlags(1);
		} else if ( facing == 2 )
		{
			activeLayer.setAnimIfChanged(0);
			activeLayer.clearDrawFlags(1);
		} else if ( facing == 1 )
		{
			activeLayer.setAnimIfChanged(2);
			activeLayer.clearDrawFlags(1);
		}
	}

	// update

	public final void update()
	{
		int j0;
		int x;
		int y;

		boolean moveFlag = false;
		boolean dragDone = false;

		// Hides the marker at the start of every frame; the hotspot checks below clear the flag
		// again only while an interaction is available.
		overlayLayer.addDrawFlags(32768);
	
		if ( mode == GAME0_MODE || mode == GAME1_MODE || mode == GAME2_MODE ) {
			return;
		}

		// The frame is locked while a dialogue is active or the session has taken control, so
		// input, walking and events are skipped.
		boolean frameLocked = GameCanvas.dialogue.hasActivity() || ! Game.session.hasControl();

		if ( needsRefresh && ! frameLocked ) {

			// changed game status.

			audio.flush();
			needsRefresh = false;
		}

		// Prompts queued by the treasure, lift and fountain interactions set 1 to 3; the sound
		// plays only after the dialogue has closed, then locks this frame so walking resumes on
		// the next one.
		if ( ! frameLocked && pendingAction > 0 && pendingAction < 4 ) 
		{
			switch(pendingAction)
			{
			case 1:	audio.play(11,0); break; 
			case 2:	audio.play(11,1); break;
			case 3:	audio.play(5, 0); break;
			}

			pendingAction = 0;
			frameLocked = true;
		}

		// approach request, set posture as stop upon leaving

		if ((pendingAction == 4 || pendingAction == 5) && !Game.session.isLocked()) 
		{
			// Teleport runs in two steps. pendingAction 4 (set together with a fade) waits until
			// the session unlocks, then jumps to lastPos and starts the second fade. Value 5 waits
			// for the next unlock and then clears.
			if (pendingAction == 4) 
			{
				resetFacing();

				pendingAction = 5;

				Game.session.startFade(2, false);

				MapView.instance.selectCell(lastPos[0], lastPos[1]);
				applyPosition(lastPos);

			} 
			else//pendingAction == 5
			{
				pendingAction = 0;
			}
		}

		// update drag position
	
		readPosition(playerPos);
		x = playerPos[0];
		y = playerPos[1];
	
		// Scripted move in progress: position is interpolated from lastPos by dragSteps/stepLength
		// each frame, so when dragSteps reaches stepLength the full distance is covered.
		if ( dragState[0] != 0 ) 
		{
			dragSteps++;
	
			switch (dragState[0]) 
			{
			case 5:  

				if( dragAnim == 9 )
				{
					int sign = (dragState[1] != 0) ? -1 : 1;
	
					// For example, with stepLength 20, dragSteps 10 and flag 0, the character sits
					// 36 px left of and 36 px above lastPos, half of the 72 px diagonal.
					playerPos[0] = lastPos[0] - (72*dragSteps*sign)/stepLength;
					playerPos[1] = lastPos[1] - (72*dragSteps)/stepLength;
				}else
				{
					int sign = (dragState[1] != 0) ? -1 : 1;
	
					playerPos[0] = lastPos[0] + (60*dragSteps*sign)/stepLength;
					playerPos[1] = lastPos[1] + (72*dragSteps)/stepLength;
				}
				break;
	
			case 6:  

				int sign = (dragState[1] != 0) ? -1 : 1;
	
				// Covers 180 px horizontally over stepLength frames, to the left when the flag is
				// non-zero.
				playerPos[0] = lastPos[0] + ((3*60)*dragSteps*sign)/stepLength;
				break;

			case 7:  

				int signX = ( (dragState[1] & 0x80) != 0 ) ? -1 : 1;
				// Example: dragState[1] = 0x82 gives signX = -1 and tilesX = 3, a total move of 108 px
				// to the left.
				int tilesX = (dragState[1] & 0x7f)+1;

				playerPos[0] = lastPos[0] + ((tilesX*36)*dragSteps*signX)/stepLength;
				break;

			case 9:  

				int signY = (dragState[1] & 0x80) != 0 ? 1 : -1;
				int tilesY = (dragState[1] & 0x7f)+1;
				
				playerPos[0] = lastPos[0];
				// Here stepLength is 10 frames per tile. With low bits 2 that is 30 frames covering
				// 108 px.
				playerPos[1] = lastPos[1] + ((tilesY*36)*dragSteps*signY)/stepLength;					
				
				activeLayer.setPositionFrom(playerPos);
				
				break;
	
			default:
				break;
			}
	
			// The camera follows every interpolated frame, but the sprite is placed only at the
			// end, except for type 9, which also places it each frame.
			MapView.instance.moveCamera(playerPos);
	
			// Type 8 is the door animation; it has no interpolation and ends when the swapped-in
			// sprite reaches its last frame.
			if(dragState[0]!=8)
			{
				if ( dragSteps >= stepLength ) 
				{
					MapView.instance.selectCell( playerPos[0],playerPos[1]);
					activeLayer.setPositionFrom(playerPos);

					x = playerPos[0];
					y = playerPos[1];
				
					// settle state after interpolation.

					switch (dragState[0]) 
					{
					case 5: 

						if(dragAnim == 9)
						{
							facing = dragState[1] !=0 ? 8 : 4;
						}else
						{
							facing = dragState[1] !=0 ? 4 : 8;
						}

						break;

					case 6: 
						facing = dragState[1] !=0 ? 4 : 8;
						break;

					case 7:
						facing = (dragState[1] & 0x80) != 0 ? 4 : 8;
						break;

					case 9:
						facing = (dragState[1] & 0x80) != 0 ? 2 : 1;
						break;

					default:
						break;
					}

					// Clearing the type ends the move; isIdle reports true from here, and walking
					// input is read again this same frame.
					dragState[0] = 0;
					dragSteps = 0;
					dragDone = true;
					audio.flush();
				}
			}else
			{
				//wait until complete
				if ( activeLayer.isAtLastFrame()) 
				{
					// Swaps the sprites back so activeLayer is the character again, showing it and
					// hiding the door sprite.
					AnimatedSprite buf = activeLayer;
					activeLayer = backLayer;
					backLayer = buf;

					// draw ON									
					activeLayer.clearDrawFlags(32768);
					// draw OFF
					backLayer.addDrawFlags(32768);
					
					dragState[0] = 0;
					dragSteps = 0;

					dragDone = true;
					audio.flush();
				}
			}
		}
	
		walk:
		if ( ! frameLocked && dragState[0] == 0 ) 
		{

			// non-blocking state.

			int dx = 0;
			int dy = 0;
		
			// Passed to tryMove as a step count of dx or dy (each ±2), so a frame moves 4 px and,
			// after 4 frames of walking, 8 px.
			int speed = (dragSteps > 4) ? 4 : 2;
		
			int screenX = activeLayer.posX - MapView.instance.getViewX();
			// Screen position of the sprite; the pointer must be more than 20 px away on an axis
			// to count as a direction.
			int screenY = activeLayer.posY - MapView.instance.getViewY() + cellSize/2;
		
			if ( mode != DOORHIT_MODE ) {

				boolean usePointer = true;
			
				// update flag (use pointer location) while overlay

				if ( hotspotActive && Blink.hitTest(hotspotRect[0], hotspotRect[1], hotspotRect[2], hotspotRect[3]) ) 
				{
					// While the pointer is on the marker, the last direction is replayed only if a
					// wall slide set wallHit; otherwise pointer movement is ignored so the tap
					// does not walk.
					if ( wallHit ) 
					{
						dx = pendingDx;
						dy = pendingDy;
						moveFlag = pendingMove;
						wallHit = false;
					}
			
					usePointer = false;
				}
			
				// pointer move
			
				if((!InputFlags.blocked && usePointer==true && ((GameCanvas.pointerX > 0 && GameCanvas.pointerX > screenX+20)))||(GameCanvas.keys&0x2248)!=0) 
				{
					// Key bits in the masks are tested separately from the pointer, so keys still
					// move the character when pointer input is blocked or ignored.
					dx = 2;
					facing = 8;
					moveFlag = true;
				
					pendingDx = 2;
					pendingDy = dy;
					pendingMove = true;
				
				} 
				else if((!InputFlags.blocked && usePointer==true && (GameCanvas.pointerX > 0 && GameCanvas.pointerX < screenX-20))||(GameCanvas.keys&0x1092)!=0) 
				{
					dx = -2;
					facing = 4;
					moveFlag = true;
				
					pendingDx = -2;
					pendingDy = dy;
					pendingMove = true;
				}
			
				if((!InputFlags.blocked && usePointer==true && ((GameCanvas.pointerY > 0 && GameCanvas.pointerY > screenY+20))) ||(GameCanvas.keys&0xb80)!=0)
				{
					dy = 2;
					facing = 2;
					moveFlag = true;
				
					pendingDx = dx;
					pendingDy = 2;
					pendingMove = true;
				
				} else if((!InputFlags.blocked && usePointer==true && (GameCanvas.pointerY > 0 && GameCanvas.pointerY < screenY-20)) ||(GameCanvas.keys&0x40e)!=0)
				{
					dy = -2;
					facing = 1;
					moveFlag = true;
				
					pendingDx = dx;
					pendingDy = -2;
					pendingMove = true;
				}
			}

			// On the frame a scripted move finishes, walking is suppressed so the arrival does not
			// start another step or event at once.
			if ( dragDone ) 
			{
				moveFlag = false;
			}
		
			// motion

			if ( moveFlag ) 
			{
				// trySlide is tried only when tryMove reports no progress; on failure the position
				// is restored to the frame's start point.
				if ( tryMove( playerPos, x, y, dx, dy, speed ) || trySlide( playerPos, x, y, dx, dy ) ) 
				{
					MapView.instance.selectCell( playerPos[0],playerPos[1]);
					applyPosition(playerPos);
					MapView.instance.scrollCounter = 1;
				} else 
				{
					playerPos[0] = x;
					playerPos[1] = y;
					moveFlag = false;

					if ( MapView.instance.scrolling && MapView.instance.scrollCounter != 0 ) 
					{
						MapView.instance.scrolling = false;
					}
				}
			}

			if ( moveFlag ) 
			{
				stepCount++;

				// A non-zero result starts a scripted move; the type and flag are taken from
				// lastPos, which is then overwritten with the start point further down.
				int hitType = MapView.instance.hitTestEvent( playerPos,lastPos );

				if ( hitType != 0 ) 
				{
					Game.hud.setItems(72,72);
	
					// Low 7 bits of the flag count tiles minus one, and bit 0x80 picks the
					// direction for types 7 and 9; types 5 and 6 use only zero or non-zero.
					dragState[0] = lastPos[0];
					dragState[1] = lastPos[1];
	
					switch ( dragState[0] ) 
					{
					case 5:

						if ( MapView.instance.isCursorOnExit() )
						{
							dragAnim = 10;
						}else
						{
							dragAnim = 9;
						}

						break;
	
					case 6: 
						dragAnim = 13;
						break;
	
					case 7: 
						switch(dragState[1] & 0x7f)
						{
						case 3: dragAnim = 15; break;
						case 4: dragAnim = 14; break;
						default: dragAnim = 16; break;
						}
						break;
	
					case 9: 
						dragAnim = ((dragState[1] & 0x80) != 0) ? 12 : 11;
						break;
	
					default:
						break;
					}
	
					activeLayer.setAnim(dragAnim);
	
					if ( dragState[0] == 5 ) 
					{
						if ( dragState[1] != 0 ) 
						{
							activeLayer.addDrawFlags(1);
						} else 
						{
							activeLayer.clearDrawFlags(1);
						}
						stepLength = activeLayer.getAnimDuration();

					}else if ( dragState[0] == 9 ) 
					{
						activeLayer.clearDrawFlags(1);

						// Ten frames per tile: low bits 0 give 10 frames, low bits 3 give 40.
						stepLength = 10*(dragState[1]&0x7f);
						stepLength += 10;
					}else if ( dragState[0] == 6 ) 
					{
						if ( dragState[1] != 0 ) 
						{
							activeLayer.addDrawFlags(1);
						} else 
						{
							activeLayer.clearDrawFlags(1);
						}
						stepLength = activeLayer.getAnimDuration();

					}else if ( dragState[0] == 7 ) 
					{   
						if ( (dragState[1] & 0x80) != 0 ) 
						{
							activeLayer.addDrawFlags(1);
						} else 
						{
							activeLayer.clearDrawFlags(1);
						}

						stepLength = activeLayer.getAnimDuration();
					}
					
					// lastPos must hold the start point before the next frame, because the
					// interpolation offsets are added to it.
					lastPos[0] = playerPos[0];
					lastPos[1] = playerPos[1];
					
					// Type 2 hits shift the start point up 18 px, half a tile, and move the sprite
					// there at once.
					if( hitType == 2 )
					{
						lastPos[1] += - 18;
						activeLayer.setPositionFrom(lastPos);
					}
					
					dragSteps = 0;
				} 
				else //moving move position
				{
					dragSteps++;
	
					// Animations 3 to 5 are used for the first 4 frames of a walk, and 6 to 8
					// after that.
					int animBase = ( dragSteps > 4 ) ? 3 : 0;
	
					int mx = playerPos[0] - x;
					int my = playerPos[1] - y;
					int ax = mx,ay = my;
	
					if ( ax < 0 ) 
					{
						ax = -ax;
					}
					if ( ay < 0 ) 
					{
						ay = -ay;
					}
	
					// Moves of 2 px or less come from a trySlide nudge, so the animation follows
					// the current facing instead of the tiny offset.
					if ( ax > 2 || ay > 2 ) 
					{
						// animation interpolation
	
						if ( ax >= ay ) 
						{
							if ( mx > 0 ) 
							{
								facing = 8;
								activeLayer.setAnimIfChanged(4+animBase);
								activeLayer.addDrawFlags(1);
							} else 
							{
								facing = 4;
								activeLayer.setAnimIfChanged(4+animBase);
								activeLayer.clearDrawFlags(1);
							}
						} else 
						{
							if ( my > 0 ) 
							{
								facing = 2;
								activeLayer.setAnimIfChanged(3+animBase);
								activeLayer.clearDrawFlags(1);
							} else 
							{
								facing = 1;
								activeLayer.setAnimIfChanged(5+animBase);
								activeLayer.clearDrawFlags(1);
							}
						}
					} else 
					{
						// face-dir set animation
	
						if ( facing == 8 ) 
						{
							activeLayer.setAnimIfChanged(4+animBase);
							activeLayer.addDrawFlags(1);
						} else if ( facing == 4 ) 
						{
							activeLayer.setAnimIfChanged(4+animBase);
							activeLayer.clearDrawFlags(1);
						} else if ( facing == 2 ) 
						{
							activeLayer.setAnimIfChanged(3+animBase);
							activeLayer.clearDrawFlags(1);
						} else if ( facing == 1 ) 
						{
							activeLayer.setAnimIfChanged(5+animBase);
							activeLayer.clearDrawFlags(1);
						}
					}
				}
			} else 
			{
				// Standing still also resets dragSteps, so the next walk starts slow.
				resetFacing();
			}

			{
				// alert for auto event
	
				final int chestIndex = MapView.instance.findChestAt( playerPos );
				final int doorIndex = MapView.instance.findDoorAt( playerPos, lastPos );
				final ItemAction monster = MapView.instance.findMonsterAt( playerPos );
				final boolean atSign = MapView.instance.findSignAt( playerPos );
	
				final int mapId = Audio.stage.getMapId();

				// The three zones apply only on map 1; the fountain test 1 <= mapId < 2 is also
				// just map 1.
				boolean detectTreasure = ( 1 == mapId && ByteReader.containsPoint( southZone, playerPos[0], playerPos[1] ));
				boolean liftState = ( 1 == mapId && ByteReader.containsPoint( westZone, playerPos[0], playerPos[1] ));
				boolean fountainState = ( ( 1 <= mapId && mapId < 2) && ByteReader.containsPoint( northZone, playerPos[0], playerPos[1] ));

				if ( detectTreasure ) 
				{
					// For example, with the view at (0, 0) the treasure rect is {64, 664, 80, 92}:
					// 80 px left of the zone, starting 20 px above it and 20 px taller.
					hotspotRect[0] = southZone[0] - MapView.instance.getViewX() - 80;
					hotspotRect[1] = southZone[1] - MapView.instance.getViewY() - 20;
					hotspotRect[2] = 80;
					hotspotRect[3] = (southZone[3]-southZone[1]) + 20;

				} else if ( liftState ) 
				{
					hotspotRect[0] = westZone[0] - MapView.instance.getViewX() - 20;
					hotspotRect[1] = westZone[1] - MapView.instance.getViewY() - 80;
					hotspotRect[2] = (westZone[2]-westZone[0]) + 40;
					hotspotRect[3] = 80;
				} else if ( fountainState ) 
				{
					hotspotRect[0] = northZone[2] - MapView.instance.getViewX();
					hotspotRect[1] = northZone[1] - MapView.instance.getViewY() - 20;
					
					hotspotRect[2] = 53;
					hotspotRect[3] = (northZone[3]-northZone[1]) + 40;
				}

				// Chests take priority over doors, and doors over all other markers; each shows a
				// different marker animation (26, 25, 24).
				hotspotActive = false;

				if ( chestIndex >= 0 ) 
				{
					overlayLayer.setAnimIfChanged(26);
					overlayLayer.clearDrawFlags(32768);
					hotspotActive = true;

				}
				else
					if ( doorIndex >= 0 ) 
				{
					overlayLayer.setAnimIfChanged(25);
					overlayLayer.clearDrawFlags(32768);
					hotspotActive = true;
				} else if ( monster != null || atSign || detectTreasure || liftState || fountainState ) 
				{
					overlayLayer.setAnimIfChanged(24);
					overlayLayer.clearDrawFlags(32768);
					hotspotActive = true;
				}

				// With no marker shown, the tap state for hotspotRect is cleared so an earlier tap
				// cannot trigger an interaction later.
				if ( ! hotspotActive ) 
				{
					Blink.forgetTap(hotspotRect,0);
				}

				// -- door

				int mapKey;

				if ( MapView.instance.findPortalAt( playerPos,lastPos )) 
				{
					// Packs the two portal values into one int, the second in the high 16 bits.
					// For example, lastPos {3, 2} gives 0x20003, or 131075.
					mapKey = (lastPos[1]<<16)|(lastPos[0]&0xffff);
					audio.play(9, mapKey);

				} else if ( MapView.instance.findTeleportTarget( playerPos,lastPos )) 
				{
					// -- teleport
					pendingAction = 4;
					// Only the first fade starts here; the jump itself happens in the
					// pendingAction block once the session unlocks.
					Game.session.startFade(2, true);

				} else if(( j0 = MapView.instance.findTrapAt( playerPos )) >= 0 ) 
				{
					audio.play(1, j0); 
				
				} else 
				{					
					boolean eventStarted = false;

					if ( MapView.instance.isTreasureAt( playerPos )) 
					{
						int questNo = Game.session.getQuestNo();

						j0 = GameCanvas.questTable.findOpenEvent(questNo);

						if ( j0 >= 0 ) 
						{
							if ( ! Game.session.isDone(questNo, j0)) 
							{
								audio.play(1, j0);

								eventStarted = true;
							}
						}
					} 

					if (!eventStarted) 
					{
						// Without a tap on the hotspot and without key bits 0x4020, the frame
						// counts as plain walking; otherwise the first matching interaction below
						// runs.
						if ( ! Blink.wasTappedIn(hotspotRect[0], hotspotRect[1], hotspotRect[2], hotspotRect[3]) && (Game.lastKey&0x4020)==0 ) 
						{
							// walking while receiving input.

							int notice;

							if ( moveFlag ) 
							{
								//pad input detect
								notice = Game.session.getNoticeCode();
								Game.session.stepNotice();

								// An item is used only if the key was consumed, meaning stepNotice
								// left no key pending.
								if ( notice != 0 && Game.session.getNoticeCode() == 0 ) 
								{
									GameCanvas.dialogue.showHint(notice);

									resetFacing();
									Game.hud.setItems(72,72);
									needsRefresh = true;
								}
							} else 
							{
								notice = 0;
							}

							// j0 is the encounter interval: every 10th step, or every 20th when a
							// notice code was read this frame.
							if ( notice != 0 ) 
							{
								j0 = 20;
							} else 
							{
								j0 = 10;
							}

							if ( Game.cheatActivated && GameCanvas.noEncounters ) 
							{
								moveFlag = false;
							}

							// Random encounters happen only while walking on map 10 or
							// more, after 50 steps, on every j0-th step. For example, step 60 with
							// j0 = 10 rolls with 6.
							if ( moveFlag && ( notice & 0x8000 ) == 0 && Audio.stage.getMapId() >= 10 )
							{
								if( stepCount >= 50 )
								{
									if( stepCount % j0 == 0 )
									{
										j0 = 10;
										if ( notice != 0 ) 
										{
											j0 += 10;
										}

										// Even a successful roll starts the encounter only after
										// session flag (100, 5) is set; break walk then skips the
										// debug keys below.
										if ( ByteReader.roll(stepCount/j0) ) 
										{
											if ( Game.session.isDone(100,5) ) 
											{
												stepCount = 0;
												
												audio.play(0,0);
												break walk;
											}
										}
									}
								}
							}

							// Debug keys: with the cheat active, one key starts an encounter
							// directly; another prints the done flags 0 to 39 of the current
							// quest.
							if ( Game.cheatActivated && ( Blink.check(0) || (Game.lastKey&0x40000)!=0 )) 
							{
								audio.play(0,0);
							} else if ((Blink.check(2)||(Game.lastKey&0x80000)!=0)) 
							{
								int questNo = Game.session.getQuestNo();
								System.out.println("Quest No="+questNo);

								for(int i=0;i<40;i++)
								{
									if(Game.session.isDone(questNo,i))
									{
										System.out.println("id="+i+" done");
									}else
									{
										System.out.println("id="+i+" -");
									}
								}
							}
						
						} else 
						{
							Blink.forgetTap(hotspotRect,0);
						
							// Interactions are checked in a fixed order: chest, sign, door,
							// monster, then the treasure, lift and fountain zones.
							if ( chestIndex >= 0 ) 
							{
								resetFacing();

								if ( MapView.instance.openChest(chestIndex,lastPos) ) 
								{
									if ( (j0 = GameCanvas.questTable.findOpenEvent(Game.session.getQuestNo()) ) >= 0 ) 
									{
										audio.play(1, j0);
									}
								} else 
								{	
									boolean added;
								
									// When openChest returns false, lastPos[0] is used as the item
									// id and one unit is added; the dialogue reports whether it
									// was added.
									added = Game.session.addItem(lastPos[0],1);
									
									GameCanvas.dialogue.showSystemText(lastPos[0],added);
									Game.hud.setItems(72,72);
								
									needsRefresh = true;
								
									GameCanvas.reset();
								}
								
								Game.session.playSound(3, false);

							} else if ( atSign ) 
							{
								resetFacing();
	
								MapView.instance.setAnchorPosition( playerPos );

								Game.session.refillHp(9999);
								Game.session.refillMp(999);

								GameCanvas.dialogue.showStatus();
								
								Game.hud.setItems(72,72);
								needsRefresh = true;

								GameCanvas.reset();
								Game.session.playSound(3, false);

							} else if ( doorIndex >= 0 ) 
							{
								// Starting door type 8: the spare sprite plays the door animation
								// at the player's position. Its flag follows the door direction in
								// lastPos[0], 4 or 8, and it is swapped in as activeLayer until
								// its last frame.
								dragState[0] = 8;

								activeLayer.addDrawFlags(32768);
								backLayer.clearDrawFlags(32768);

								backLayer.setPositionFrom(playerPos);

								if ( lastPos[0] == 4 ) 
								{
									backLayer.setAnim(9);
									backLayer.clearDrawFlags(1);
								} else if ( lastPos[0] == 8 ) 
								{
									backLayer.setAnim(9);
									backLayer.addDrawFlags(1);
								} else 
								{
									backLayer.setAnim(10);
									backLayer.clearDrawFlags(1);
								}

								// After the swap, activeLayer is the door sprite; its bounds are
								// recomputed and invalidated so it is drawn at once.
								AnimatedSprite buf = activeLayer;
								activeLayer = backLayer;
								backLayer = buf;

								activeLayer.computeBounds();
								MapView.instance.invalidateWorld( activeLayer.bounds );

								MapView.instance.openDoor(doorIndex);

								Game.session.playSound(13, false);
								Game.hud.setItems(72,72);

							} else if ( monster != null ) 
							{
								resetFacing();
								monster.execute();
								Game.hud.setItems(72,72);
								needsRefresh = true;
							} else if ( detectTreasure ) 
							{
								resetFacing();

								ItemAction.select(0);
								GameCanvas.dialogue.queueText(18, 0, 0, true);
								pendingAction = 1;
							
								Game.hud.setItems(72,72);
							} else if ( liftState ) 
							{
								resetFacing();

								ItemAction.select(0);
								GameCanvas.dialogue.queueText(19, 0, 0, true);
							
								pendingAction = 2;
							
								Game.hud.setItems(72,72);
							} else if ( fountainState ) 
							{
								resetFacing();

								ItemAction.select(0);
								GameCanvas.dialogue.queueText(20, 0, 0, true);
								pendingAction = 3;
							
								Game.hud.setItems(72,72);
							}
						}
					}
				}
			}
		}

		// While the cheat is on, entering the full sequence turns it off again; a wrong key does
		// not reset the position in this state.
		if(cheatEnabled==true && Game.lastKey==cheatSequence[sequenceIndex])
		{
			sequenceIndex++;
			if(sequenceIndex>=cheatSequence.length)
			{
				cheatEnabled = false;
				sequenceIndex = 0;
			}
		}
		
		// While the cheat is off, keys must match the sequence in order; any other non-zero key
		// restarts it from the first entry.
		if(cheatEnabled==false)
		{
			if(Game.lastKey==cheatSequence[sequenceIndex])
			{
				sequenceIndex++;
				if(sequenceIndex>=cheatSequence.length)
				{
					cheatEnabled = true;;
					sequenceIndex = 0;
				}
			}else if(Game.lastKey!=0)
			{
				sequenceIndex = 0;  //reset
			}
		}

		readPosition(playerPos);

		// Invalidates the sprite's bounds before and after advancing its frame, so both the old
		// and new screen areas are redrawn.
		MapView.instance.invalidateWorld(overlayLayer.bounds);
	
		overlayLayer.setPositionFrom(playerPos);

		overlayLayer.advanceFrame();
		overlayLayer.computeBounds();
		MapView.instance.invalidateWorld(overlayLayer.bounds);

		MapView.instance.invalidateWorld(activeLayer.bounds);
	
		activeLayer.advanceFrame();
		activeLayer.computeBounds();

		MapView.instance.invalidateWorld(activeLayer.bounds);
	}

	// steps along (dx, dy) up to the given count, sliding along walls; writes the reached position into pos

	private boolean tryMove( int[] pos, int x, int y, int dx, int dy, int steps )
	{
		// Diagonal case: each step probes 10 px ahead (dx*5) at the front point and at the two
		// points mirrored on one axis. pos is written only after a fully free step, so the return
		// value reports whether pos holds a new position.
		if ( dx != 0 && dy != 0 ) 
		{
			boolean moved = false;
			int n = 1;
			int cx = x;
			int cy = y;
			int sx = ByteReader.sign(dx);
			int sy = ByteReader.sign(dy);

			while ( true ) 
			{
				if ( steps < n ) 
				{
					return true;
				}

				cx += dx;
				cy += dy;

				// With the cheat enabled every probe reads as free, so walls are ignored; trySlide
				// does not make this check.
				int front = cheatEnabled ? 0 : MapView.instance.checkMovable(cx + dx*5, cy + dy*5);
				int sideX = cheatEnabled ? 0 : MapView.instance.checkMovable(cx - dx*5, cy + dy*5);
				int sideY = cheatEnabled ? 0 : MapView.instance.checkMovable(cx + dx*5, cy - dy*5);

				if ( front == 0 && sideX == 0 && sideY == 0 ) 
				{
					pos[0] = cx;
					pos[1] = cy;
					n++;
					moved = true;
					continue;
				}

				// If both mirrored probes are blocked, the step is abandoned and the last free
				// position stands.
				if ( sideX != 0 && sideY != 0 ) 
				{
					return moved;
				}

				// With only the mirrored Y probe free, the net change is one step back on Y at the
				// same X. The loop gives up once that would move behind the start row, and a probe
				// result of 2 prevents this branch.
				if ( sideY == 0 && front != 2 && sideX != 2 ) 
				{
					cx -= dx;
					cy -= dy << 1;

					if ( sy == 1 && cy + dy < y ) 
					{
						return moved;
					}
					if ( sy != 1 && cy + dy > y ) 
					{
						return moved;
					}
				} else 
				{
					if ( sideX != 0 || front == 2 || sideY == 2 ) 
					{
						return moved;
					}

					cx -= dx << 1;
					cy -= dy;

					if ( sx == 1 && cx + dx < x ) 
					{
						wallHit = true;
						return moved;
					}
					if ( sx != 1 && cx + dx > x ) 
					{
						return moved;
					}
				}
			}
		}

		// Horizontal case: probes 10 px ahead at 10 px above and below the path, advancing one dx
		// per free step, up to the step count.
		if ( dx != 0 ) 
		{
			int n = 1;
			int last = 0;

			while ( steps >= n ) 
			{
				pos[0] = x + dx*n;
				pos[1] = y;

				// If only one of the two probes is blocked, the character is nudged 2 px
				// vertically away from the blocked side; otherwise it stops at the last free step.
				int upper = cheatEnabled ? 0 : MapView.instance.checkMovable(pos[0] + dx*5, pos[1] - 10);
				int lower = cheatEnabled ? 0 : MapView.instance.checkMovable(pos[0] + dx*5, pos[1] + 10);

				if ( upper == 0 && lower == 0 ) 
				{
					last = n;
					n++;
					continue;
				}

				if ( upper == 0 && lower != 2 ) 
				{
					pos[0] = x + dx*last;
					pos[1] = y - 2;

					if ( (cheatEnabled ? 0 : MapView.instance.checkMovable(pos[0] + dx*5, pos[1] - 10)) == 0 ) 
					{
						wallHit = true;
						return true;
					}
					if ( last > 0 ) 
					{
						pos[0] = x + dx*last;
						pos[1] = y;
						return true;
					}
					return false;
				}

				if ( lower == 0 && upper != 2 ) 
				{
					pos[0] = x + dx*last;
					pos[1] = y + 2;

					if ( (cheatEnabled ? 0 : MapView.instance.checkMovable(pos[0] + dx*5, pos[1] + 10)) == 0 ) 
					{
						wallHit = true;
						return true;
					}
					if ( last > 0 ) 
					{
						pos[0] = x + dx*last;
						pos[1] = y;
						return true;
					}
					return false;
				}

				// With both probes blocked, or a result of 2 ruling out a nudge, the result is the
				// last free step, or false if no step was free.
				if ( last > 0 ) 
				{
					pos[0] = x + dx*last;
					return true;
				}
				return false;
			}
			return true;
		}

		// Vertical case mirrors the horizontal one with left and right probes 10 px to each side;
		// it breaks out and returns true where the horizontal case returns directly.
		int n = 1;
		int last = 0;

		while ( steps >= n ) 
		{
			pos[0] = x;
			pos[1] = y + dy*n;

			int left = cheatEnabled ? 0 : MapView.instance.checkMovable(pos[0] - 10, pos[1] + dy*5);
			int right = cheatEnabled ? 0 : MapView.instance.checkMovable(pos[0] + 10, pos[1] + dy*5);

			if ( left == 0 && right == 0 ) 
			{
				last = n;
				n++;
				continue;
			}

			if ( left == 0 && right != 2 ) 
			{
				pos[0] = x - 2;
				pos[1] = y + dy*last;

				if ( (cheatEnabled ? 0 : MapView.instance.checkMovable(pos[0] - 10, pos[1] + dy*5)) == 0 ) 
				{
					wallHit = true;
					break;
				}
				if ( last > 0 ) 
				{
					pos[0] = x;
					pos[1] = y + dy*last;
					break;
				}
				return false;
			}

			if ( right == 0 && left != 2 ) 
			{
				pos[0] = x + 2;
				pos[1] = y + dy*last;

				if ( (cheatEnabled ? 0 : MapView.instance.checkMovable(pos[0] + 10, pos[1] + dy*5)) == 0 ) 
				{
					wallHit = true;
					break;
				}
				if ( last > 0 ) 
				{
					pos[0] = x;
					pos[1] = y + dy*last;
					break;
				}
				return false;
			}

			if ( last > 0 ) 
			{
				pos[1] = y + dy*last;
				break;
			}
			return false;
		}
		return true;
	}

	// nudges the position around a blocked tile corner; writes the new position into pos

	private boolean trySlide( int[] pos, int x, int y, int dx, int dy )
	{
		// Snaps to the centre of the current 36 px tile, and tx, ty to the centre of the neighbour
		// in the input direction, since dx and dy are ±2. For example, x = 100 gives cx = 90 and,
		// with dx = 2, tx = 126.
		int cx = x / 36 * 36 + 18;
		int cy = y / 36 * 36 + 18;
		int tx = cx + dx * 36 / 2;
		int ty = cy + dy * 36 / 2;

		int above = MapView.instance.checkMovable(tx, ty - 36);
		int left = MapView.instance.checkMovable(tx - 36, ty);
		int below = MapView.instance.checkMovable(tx, ty + 36);
		int right = MapView.instance.checkMovable(tx + 36, ty);

		// Each edge value ORs two corner probes 10 px from the current position, so an edge counts
		// as free only when both its corners are.
		int topEdge = MapView.instance.checkMovable(x - 10, y - 10) | MapView.instance.checkMovable(x + 10, y - 10);
		int leftEdge = MapView.instance.checkMovable(x - 10, y - 10) | MapView.instance.checkMovable(x - 10, y + 10);
		int bottomEdge = MapView.instance.checkMovable(x - 10, y + 10) | MapView.instance.checkMovable(x + 10, y + 10);
		int rightEdge = MapView.instance.checkMovable(x + 10, y - 10) | MapView.instance.checkMovable(x + 10, y + 10);

		// Vertical input slides sideways only when the target tile is open on both the north and
		// south side, trying left before right.
		if ( dy != 0 && dx == 0 ) 
		{
			if ( (above | below) == 0 ) 
			{
				if ( left == 0 && leftEdge == 0 ) 
				{
					pos[0] = x - 2;
					pos[1] = y;
					return true;
				} else if ( right == 0 && rightEdge == 0 ) 
				{
					pos[0] = x + 2;
					pos[1] = y;
					return true;
				}
			}
			return false;
		} else if ( dy == 0 && dx != 0 ) 
		{
			if ( (left | right) == 0 ) 
			{
				if ( below == 0 && bottomEdge == 0 ) 
				{
					pos[0] = x;
					pos[1] = y + 2;
					wallHit = true;
					return true;
				} else if ( above == 0 && topEdge == 0 ) 
				{
					pos[0] = x;
					pos[1] = y - 2;
					return true;
				}
			}
			return false;
		} else if ( dy != 0 && dx != 0 ) 
		{
			// Diagonal input tries the horizontal nudge first, then the vertical one, each needing
			// one neighbour of the target tile and the leading edge of the current position to be
			// free.
			if ( dx > 0 ) 
			{
				if ( dy > 0 ) 
				{
					if ( above == 0 && rightEdge == 0 ) 
					{
						pos[0] = x + 2;
						pos[1] = y;
						return true;
					} else if ( left == 0 && bottomEdge == 0 ) 
					{
						pos[0] = x;
						pos[1] = y + 2;
						return true;
					}
				} else if ( dy < 0 ) 
				{
					if ( below == 0 && rightEdge == 0 ) 
					{
						pos[0] = x + 2;
						pos[1] = y;
						return true;
					} else if ( left == 0 && topEdge == 0 ) 
					{
						pos[0] = x;
						pos[1] = y - 2;
						return true;
					}
				}
			} else if ( dx < 0 ) 
			{
				if ( dy > 0 ) 
				{
					if ( above == 0 && leftEdge == 0 ) 
					{
						pos[0] = x - 2;
						pos[1] = y;
						return true;
					} else if ( right == 0 && bottomEdge == 0 ) 
					{
						pos[0] = x;
						pos[1] = y + 2;
						return true;
					}
				} else if ( dy < 0 ) 
				{
					if ( below == 0 && leftEdge == 0 ) 
					{
						pos[0] = x - 2;
						pos[1] = y;
						return true;
					} else if ( right == 0 && topEdge == 0 ) 
					{
						pos[0] = x;
						pos[1] = y - 2;
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	public final void readPosition(int[] pos)
	{
		activeLayer.getPosition(pos);
	}

	public final void applyPosition(int[] position)
	{
		MapView.instance.moveCamera(position);
		activeLayer.setPositionFrom(position);
	}

	public final void centerOnTile( int entrance )
	{
		// locate center.	
	
		MapView.instance.findStartPosition(playerPos, entrance);
	
		// Selects the cell, then moves the camera and sprite to the entrance position found by
		// MapView.
		MapView.instance.selectCell(playerPos[0],playerPos[1]);
		applyPosition(playerPos);
	}

	/**
	 * Returns true only when switching into GAME0_MODE and at least one layout reports it
	 * advanced; setting the current mode again does nothing.
	 */
	public final boolean setMode( int mode )
	{
		boolean advanced = false;
	
		if ( this.mode == mode ) 
		{
			return false;
		}
	
		this.mode = mode;

		// Outside the GAME modes both the character and spare sprites are added to the session;
		// inside them, both are removed.
		if ( ! ( mode == GAME0_MODE || mode == GAME1_MODE || mode == GAME2_MODE )) 
		{
			Game.session.addSprite(activeLayer);
			Game.session.addSprite(backLayer);
		
		} else 
		{
			Game.session.removeSprite(activeLayer);
			Game.session.removeSprite(backLayer);
		}

		if ( this.mode == GAME0_MODE ) 
		{
			// Both layouts are always advanced, with no short-circuit, even if the first already
			// reports progress.
			advanced = mainStream.advance();
			if( backStream.advance() ) advanced = true;
		}else
		{
			// rewind while waiting

			mainStream.reset();
			backStream.reset();
		}    

		return advanced;           
	}

	public final AnimatedSprite getActiveLayer()
	{
		return activeLayer;
	}

	public final Layout getMainStream()
	{
		return mainStream;
	}

	public final Layout getBackStream()
	{
		return backStream;
	}

	public final void resetStepCount()
	{
		stepCount = 0;
	}

	/**
	 * True when no scripted move or door animation is running.
	 */
	public final boolean isIdle()
	{
		return dragState[0] == 0;
	}

	public final boolean isReady()
	{
		return true;
	}
}
