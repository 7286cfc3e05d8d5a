/*
 * Runs the game on one thread that paces frames to about 70 ms, polls input, turns held keys into
 * movement axes and then does the work for the current state, including a staged asset load in
 * state 92. Methods called from the map and the menus (step, goToDungeon, leaveDungeon,
 * finishDungeon, showGameOver) only record a pendingAction and start a transition. The loop
 * carries that action out in state 0 once the transition and the panel are done. Game progress
 * lives in inherited fields, is reset by initDefaults, and is stored as one fixed-order record 0
 * by saveState and read back by loadState.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;

public final class DungeonScreen extends GameScreen implements Runnable {
   /**
    * -1 means no language has been chosen. The field is static and is set from the "default-lang"
    * app property, from menu 8 or from the saved record, and it is used as an index into
    * localeCodes.
    */
   private static int defaultLang = -1;
   /**
    * Exclusive upper bounds for the four cheatValues entries, so index 1 runs from 0 to 3 and
    * index 3 from 0 to 1.
    */
   private static final int[] cheatLimits = new int[]{8, 4, 4, 2};
   private Thread gameThread;
   private boolean running;
   private boolean saveDisabled = false;
   /**
    * Deferred action that the loop runs in state 0 after a transition. 0 refreshes music, 1
    * reloads the room scene, 2 loads dungeon assets and then the scene, 3 opens UI 4 and 4 opens
    * UI 61.
    */
   private int pendingAction;
   /**
    * Values edited in menu 7, each kept within its cheatLimits bound. While cheatsOn is set, a
    * value above zero at index 3 makes takeDamage ignore hits.
    */
   private int[] cheatValues = new int[]{0, 0, 0, 0};
   /**
    * Milliseconds between the previous frame's timestamp and the start of this frame, measured
    * before any sleep. It is 70 on the first frame.
    */
   private int frameTime;
   /**
    * Grid cell of the current room. setDoorFlags indexes cellRooms as x + y * 7, so each grid row
    * is 7 cells wide.
    */
   private int roomX;
   private int roomY;
   /**
    * Direction the hero entered from, used as an index into dirX and dirY, or -1 for none. It is
    * passed to placeHero and startTransition.
    */
   private int entryDir;
   /**
    * Passed with entryDir to placeHero. It stays -1 unless step supplies a mode.
    */
   private int entryMode;

   /**
    * initDefaults runs first so that the fields hold new-game values. A fresh record is written
    * only when loadState fails, and saving is turned off for good only when that write also fails.
    * A load that throws partway leaves the fields it already read in place, and the fresh save
    * writes those values.
    */
   public DungeonScreen(Main main, Display display) {
      super(main, display);
      this.initDefaults();
      if (!this.loadState() && !this.saveState()) {
         this.saveDisabled = true;
      }

      // State 92 is the step-by-step loading sequence driven by loadStep in run().
      this.setState(92);
   }

   /**
    * A thread is started only when none is held, so repeated calls do not start a second loop.
    * stopLoop clears the reference so that a later call can start a new one.
    */
   public final void startLoop() {
      if (this.gameThread == null) {
         this.gameThread = new Thread(this);
         this.gameThread.start();
      }

   }

   /**
    * Clearing running makes run leave its loop at the next check, after which it saves and
    * destroys the midlet. The thread is not joined here.
    */
   public final void stopLoop() {
      this.releasePlayer();
      this.running = false;
      this.gameThread = null;
   }

   public final void run() {
      this.running = true;

      try {
         while(this.running) {
            this.flushFrame();
            long now = System.currentTimeMillis();
            // A timestamp of zero means no earlier frame, so the first frame counts as a full 70
            // ms and does not sleep.
            if (this.timestamp == 0L) {
               this.frameTime = 70;
            } else {
               this.frameTime = (int)(now - this.timestamp);
            }

            // Sleep for the rest of the 70 ms frame
            int remaining = 70 - this.frameTime;
            // Example: a frame measured at 30 ms sleeps 40 ms, and timeStep becomes the full gap
            // since the last timestamp, about 70. A frame measured at 90 ms does not sleep, and
            // timeStep is 90.
            if (remaining > 0) {
               try {
                  Thread.sleep(remaining);
               } catch (Exception e) {
               }

               now = System.currentTimeMillis();
               // On the first frame the timestamp is still zero, so timeStep keeps its earlier
               // value.
               if (this.timestamp > 0L) {
                  this.timeStep = (int)(now - this.timestamp);
               }
            } else {
               this.timeStep = this.frameTime;
            }

            this.timestamp = now;
            // safeTime counts down by elapsed milliseconds and may go negative. It is only
            // decremented while positive.
            if (this.safeTime > 0) {
               this.safeTime -= this.timeStep;
            }

            this.pollInput();
            // While paused, timing and input polling still run every frame, but state updates are
            // skipped.
            if (this.paused) {
               continue;
            }

            // Bits 1024 and 2048 choose the vertical axis and bits 4096 and 8192 the horizontal
            // one, with -1 meaning released. Bits 2, 8, 128 and 512 set both axes at once and are
            // checked last, so they override. Example: holding 4096 and 128 together gives axisX 3
            // and axisY 1.
            if (this.state == 0) {
               int axisX = -1;
               int axisY = -1;
               if ((this.heldKeys & 1024) > 0) {
                  axisY = 0;
               } else if ((this.heldKeys & 2048) > 0) {
                  axisY = 1;
               }

               if ((this.heldKeys & 4096) > 0) {
                  axisX = 3;
               } else if ((this.heldKeys & 8192) > 0) {
                  axisX = 2;
               }

               if ((this.heldKeys & 2) > 0) {
                  axisX = 3;
                  axisY = 0;
               }

               if ((this.heldKeys & 8) > 0) {
                  axisX = 2;
                  axisY = 0;
               }

               if ((this.heldKeys & 128) > 0) {
                  axisX = 3;
                  axisY = 1;
               }

               if ((this.heldKeys & 512) > 0) {
                  axisX = 2;
                  axisY = 1;
               }

               GameSystem.setAxis(0, axisX);
               GameSystem.setAxis(1, axisY);
            }

            // Selection and general updates run on every unpaused frame, before the work for the
            // current state.
            this.updateSelection();
            this.update();
            switch (this.state) {
               case 0:
                  // The pending action waits until isTransitioning reports false and panelDone is
                  // set. Until then the map keeps ticking.
                  if (this.isTransitioning()) {
                     continue;
                  }

                  if (!this.panelDone) {
                     MapRenderer.tick();
                     continue;
                  }

                  // pendingAction is not cleared here. Actions 1 and 2 end in loadLevelScene,
                  // which sets it back to 0, so they run once. Action 0 runs on every frame while
                  // the state stays 0.
                  switch (this.pendingAction) {
                     case 0:
                        this.refreshMusic();
                        break;
                     case 1:
                        this.loadLevelScene();
                        break;
                     case 2:
                        this.loadDungeonAssets();
                        this.loadLevelScene();
                        break;
                     case 3:
                        this.openUi(4);
                        break;
                     case 4:
                        this.openUi(61);
                  }
                  continue;
               case 1:
                  MapRenderer.tick();
                  // State 1 ends the talk on the map once the text has finished.
                  if (this.textDone) {
                     this.map.finishTalk();
                  }
                  continue;
               case 2:
                  MapRenderer.tick();
                  continue;
               case 60:
                  // State 60, opened by main-menu item 2, enters level 4 once its text is done.
                  if (this.textDone) {
                     this.enterLevel(4);
                  }
                  continue;
               case 61:
                  // State 61, opened through pendingAction 4, returns to the main menu with inGame
                  // cleared once its text is done.
                  if (this.textDone) {
                     this.inGame = false;
                     this.openMenu(0);
                  }
                  continue;
               case 92:
                  // Loading runs one step per frame
                  try {
                     // Each pass through state 92 does one loading step and then advances
                     // loadStep. Step 2 is the exception: it repeats while splashes remain and
                     // skips the shared increment via continue.
                     switch (this.loadStep) {
                        // An exception in any step skips the shared increment, so the same step is
                        // tried again on the next frame.
                        case 0:
                           this.localeCodes = this.loadStrings("/locales.bin");
                           this.languageNames = this.loadStrings("/langs.bin");
                           this.loadSounds();
                           this.initLayout();
                           // The app property is consulted only when there is no locale and no
                           // saved or chosen language. A known defaultLang then overrides
                           // localePrefix whenever languageNames loaded. With no choice at all,
                           // the first locale is used, and the language menu 8 opens if there is
                           // more than one language.
                           if (this.localePrefix == null && defaultLang == -1) {
                              String appProperty;
                              if ((appProperty = this.midlet.getAppProperty("default-lang")) != null) {
                                 defaultLang = Integer.parseInt(appProperty);
                                 this.localePrefix = this.localeCodes[defaultLang];
                              }
                           }

                           if (defaultLang != -1 && this.languageNames != null) {
                              this.localePrefix = this.localeCodes[defaultLang];
                           }

                           if (this.localePrefix == null && this.languageNames != null) {
                              this.localePrefix = this.localeCodes[0];
                              if (this.languageNames.length > 1) {
                                 this.openMenu(8);
                              }
                           }
                           break;
                        case 1:
                           this.loadMenuData();
                           break;
                        case 2:
                           if (!this.nextSplash()) {
                              ++this.loadStep;
                           }
                           continue;
                        case 3:
                           // Re-entering state 92 with showLoading set comes after the splash step
                           // and before the heavy loads.
                           this.showLoading = true;
                           this.setState(92);
                           break;
                        case 4:
                           this.initSprites();
                           GameSystem.bind(this);
                           this.map = new MapRenderer(this);
                           this.map.init(this.screenWidth, this.bandHeight);
                           break;
                        case 5:
                        case 6:
                        case 7:
                           // loadStep 5, 6 and 7 map to resourcePaths 0, 1 and 2. loadSheet
                           // receives the raw step number, and each resource is closed before the
                           // next one is opened.
                           this.openResource(ConstantTables.resourcePaths[this.loadStep - 5]);
                           GameSystem.loadSheet(this.loadStep);
                           this.closeResource();
                           break;
                        case 8:
                           // After this step loadStep becomes 9. Later frames match no case and
                           // only increment it.
                           this.loadingDone = true;
                     }

                     ++this.loadStep;
                  } catch (Exception e) {
                     e.printStackTrace();
                  }

                  // Garbage collection runs after every loading frame, whether or not the step
                  // succeeded.
                  collectGarbage();
                  // After step 8 sets loadingDone, every later frame in state 92 reopens menu 0
                  // until the state changes.
                  if (this.loadingDone) {
                     this.slideIn = true;
                     this.openMenu(0);
                  }
            }
         }
      } catch (Exception e) {
      }

      // Reached when running is cleared or when the loop throws, since the outer catch ends the
      // loop. Either way the state is saved before the midlet is destroyed.
      this.saveState();
      this.midlet.notifyDestroyed();
   }

   // Resets all game progress to the values of a new game
   private void initDefaults() {
      // currentLevel -1 means no level is active. items starts with bit 1 set, which gives
      // cycleItem an owned entry to stop on. roomId is not reset here.
      this.progress = 0;
      this.currentLevel = -1;

      for(int i = 0; i < 5; ++i) {
         this.keys[i] = 0;
         this.dungeonFlags[i] = 0;
      }

      for(int i = 0; i < 100; ++i) {
         this.roomFlags[i] = 0;
      }

      this.gold = 0;
      this.hp = 6;
      this.maxhp = 6;
      this.items = 1;
      this.purchased = 0;
      this.currentIcon = 0;
      this.inGame = false;
   }

   /**
    * setupLevelPosition sets the start room that findRoom looks up. loadDungeonAssets does nothing
    * when level is 4, the overworld.
    */
   private void enterLevel(int level) {
      this.currentLevel = level;
      this.setupLevelPosition();
      this.loadDungeonAssets();
      this.loadLevelScene();
      this.openUi(0);
      this.inGame = true;
   }

   /**
    * pendingAction 0 means that after the transition the loop only refreshes music.
    */
   private void returnToGame() {
      this.openUi(0);
      this.pendingAction = 0;
      this.startTransition(-1, -1);
   }

   private void enterWithFlags(int level) {
      // The same levelItems[level] mask is ORed level times, so the loop adds nothing beyond a
      // single OR. With level 0, no bits are added at all.
      for(int i = 0; i < level; ++i) {
         this.items |= levelItems[level];
      }

      this.enterLevel(level);
   }

   private void enterDungeon() {
      // Entry restores full health. roomId -1 makes findRoom search by coordinates.
      this.hp = this.maxhp;
      // A new dungeon entry starts one row below the start cell given by startCellX and
      // startCellY. isAtStart compares against the unshifted row.
      this.roomX = startCellX[this.currentLevel];
      this.roomY = startCellY[this.currentLevel] + 1;
      this.roomId = -1;
      this.entryDir = 1;
      this.entryMode = -1;
      this.findRoom();
      this.map.placeHero(this.entryDir, this.entryMode, true, false);
      this.pendingAction = 0;
      this.startTransition(-1, this.entryDir);
      this.openUi(0);
   }

   // Finds the room record matching the current room id, or the room coordinates when no id is set
   private void findRoom() {
      boolean byId = this.roomId >= 0;

      try {
         this.openResource("/dungeon" + this.currentLevel + ".bin");

         while(true) {
            this.nextRecord();
            int id = this.readUnsigned();
            int x = this.readUnsigned();
            int y = this.readUnsigned();
            // Example: roomId 12 matches the record with id 12 whatever its x and y. roomId -1
            // matches the first record whose x and y equal roomX and roomY.
            boolean match = byId ? this.roomId == id : x == this.roomX && y == this.roomY;
            if (match) {
               this.roomId = id;
               this.roomX = x;
               this.roomY = y;
               // Flag 31 marks a room as already visited. firstVisit is true only on the first
               // entry, before the flag gets set.
               this.firstVisit = !this.hasRoomFlag(31);
               this.setRoomFlag(31);
               this.map.loadRoom(this, this.currentLevel, this.currentLevel == 4);
               return;
            }

            this.skipBytes(49);
            this.skipBlocks(4);
         }
      } catch (Exception e) {
      }
   }

   private void loadDungeonAssets() {
      // Level 4 is the overworld, which loads its own assets in loadLevelScene instead.
      if (this.currentLevel == 4) {
         return;
      }

      // Each helper reads from the resource opened just before it, so the open, read and close
      // order must be kept. A failure at any point silently skips the remaining loads.
      try {
         this.openResource("/dungeon.bin");
         Icons.loadSet(this, this.currentLevel);
         this.closeResource();
         this.openResource("/boss" + this.currentLevel + ".bin");
         GameSystem.loadBoss(this.currentLevel);
         this.closeResource();

         this.openResource("/dungeon" + this.currentLevel + "_map.bin");
         this.readFully(cellTypes);
         this.closeResource();

         this.openResource("/dungeon" + this.currentLevel + "_ids.bin");
         this.readFully(cellRooms);
         this.closeResource();
      } catch (Exception e) {
      }
   }

   /**
    * Setting roomId from startRooms makes findRoom search by id. The overworld uses entry
    * direction -1 and dungeons use 0.
    */
   private void setupLevelPosition() {
      this.roomId = startRooms[this.currentLevel];
      this.entryDir = this.currentLevel == 4 ? -1 : 0;
      this.entryMode = -1;
   }

   private void loadLevelScene() {
      // findRoom runs first so that roomId is known for the overworld variant search and for
      // placing the hero.
      this.findRoom();
      if (this.currentLevel == 4) {
         int variant = 0;
         int index = overworldRooms.length;

         // Searches overworldRooms from the end for the current room. If none matches, variant 0
         // is used.
         while(--index >= 0) {
            if (overworldRooms[index] == this.roomId) {
               variant = roomVariants[index];
               break;
            }
         }

         try {
            GameSystem.clearBoss();
            this.openResource("/overworld.bin");
            Icons.loadVariant(this, variant);
            this.closeResource();
         } catch (Exception e) {
         }
      }

      this.map.placeHero(this.entryDir, this.entryMode, false, this.currentLevel == 4);
      if (GameSystem.tuneChanged) {
         this.releasePlayer();
      }

      this.pendingAction = 0;
      this.startTransition(-1, this.entryDir);
   }

   /**
    * Example: moving in direction d adds dirX[d] to roomX and dirY[d] to roomY. roomId -1 forces a
    * lookup by coordinates, and pendingAction 1 makes the loop call loadLevelScene after the
    * transition.
    */
   public final void step(int direction, int mode) {
      this.roomX += dirX[direction];
      this.roomY += dirY[direction];
      this.roomId = -1;
      this.entryDir = direction;
      this.entryMode = mode;
      this.pendingAction = 1;
      this.startTransition(1, this.entryDir);
   }

   /**
    * currentLevel is set before the transition because pendingAction 2 reads it when it loads
    * assets and the scene.
    */
   public final void goToDungeon(int level) {
      this.releasePlayer();
      this.currentLevel = level;
      this.setupLevelPosition();
      this.pendingAction = 2;
      this.startTransition(1, -1);
   }

   public final void leaveDungeon() {
      this.releasePlayer();
      // entranceRooms is read with the dungeon's level before currentLevel becomes 4, so the order
      // of these lines matters.
      this.roomId = entranceRooms[this.currentLevel];
      this.entryDir = -1;
      this.entryMode = -1;
      this.currentLevel = 4;
      this.pendingAction = 2;
      this.startTransition(1, -1);
   }

   public final void finishDungeon() {
      this.releasePlayer();
      // The dungeon is tested before currentLevel is overwritten with the overworld level.
      boolean fromLastDungeon = this.currentLevel == 3;
      this.currentLevel = 4;
      this.setupLevelPosition();
      // Leaving level 3 for the first time sets pendingAction 4, which opens UI 61, and sets
      // creditsShown. Every other case, including later exits from level 3, just reloads the scene
      // with pendingAction 2.
      this.pendingAction = !fromLastDungeon || this.creditsShown ? 2 : 4;
      if (fromLastDungeon) {
         this.creditsShown = true;
      }

      this.startTransition(1, -1);
   }

   public final boolean hasRoomFlag(int flag) {
      // roomFlags holds one 32-bit flag word per room. roomId must be between 0 and 99.
      return (this.roomFlags[this.roomId] & 1 << flag) != 0;
   }

   /**
    * Uses the same one-word-per-room layout as hasRoomFlag, but for any room index. Flag 31 marks
    * a visited room, 23 is set by a key reward and 26 to 29 mark door sides.
    */
   public final boolean testFlag(int room, int flag) {
      return (this.roomFlags[room] & 1 << flag) != 0;
   }

   public final void setRoomFlag(int flag) {
      this.roomFlags[this.roomId] |= 1 << flag;
   }

   /**
    * A key for the current level opens the door: both sides are marked and one key is spent.
    * Without a key, nothing changes and false is returned.
    */
   public final boolean consumeKey(int flag) {
      boolean hasKey;
      if (hasKey = this.keys[this.currentLevel] > 0) {
         this.setRoomFlag(flag);
         this.setDoorFlags(flag);
         this.keys[this.currentLevel]--;
      }

      return hasKey;
   }

   // Sets the flag in this room and the matching flag of the opposite side in the neighbouring room
   public final void setDoorFlags(int flag) {
      this.setRoomFlag(flag);
      int x = this.roomX;
      int y = this.roomY;
      // Flags 26 and 27 pair rooms to the left and right, and 28 and 29 pair rooms above and
      // below. For any other flag, x and y stay put, so the same flag is set in whichever room
      // cellRooms gives for the current cell.
      switch (flag) {
         case 26:
            flag = 27;
            --x;
            break;
         case 27:
            flag = 26;
            ++x;
            break;
         case 28:
            flag = 29;
            ++y;
            break;
         case 29:
            flag = 28;
            --y;
      }

      // Example: roomX 3, roomY 2 and flag 26 give cell 2 + 2 * 7 = 16, and that cell's room gets
      // flag 27. The mask keeps the low 8 bits, so a byte above 127 reads as 128 to 255.
      int neighbour = cellRooms[x + y * 7] & 255;
      this.roomFlags[neighbour] |= 1 << flag;
   }

   public final boolean isSwitchOn() {
      // Bit 4 of the current dungeon's flag word holds the switch. Reward 41 sets bit 1 and
      // rewards 51 to 54 set bit 2.
      return (this.dungeonFlags[this.currentLevel] & 4) > 0;
   }

   public final void toggleSwitch() {
      boolean wasSet = this.isSwitchOn();
      // -5 clears only bit 4. The bit is then set again only if it was clear before, which flips
      // it.
      this.dungeonFlags[this.currentLevel] &= -5;
      if (!wasSet) {
         this.dungeonFlags[this.currentLevel] |= 4;
      }

   }

   public final boolean hasUnlock(int mask) {
      // True when any bit of mask is owned.
      return (this.items & mask) > 0;
   }

   public final boolean hasDungeonFlag(int mask) {
      return (this.dungeonFlags[this.currentLevel] & mask) > 0;
   }

   public final boolean isFirstVisit() {
      return this.firstVisit;
   }

   public final boolean isAtStart() {
      // The overworld, level 4, never counts as a start cell.
      return this.currentLevel < 4 && this.roomX == startCellX[this.currentLevel] && this.roomY == startCellY[this.currentLevel];
   }

   public final boolean healIfHurt() {
      boolean hurt;
      // Example: with hp 4 of 6, hp becomes 6, items bit 128 (from reward 50) and purchased bit 8
      // (shop slot 3) are cleared, and true is returned. At full health nothing changes.
      if (hurt = this.hp < this.maxhp) {
         this.hp = this.maxhp;
         this.items &= -129;
         this.purchased &= -9;
      }

      return hurt;
   }

   public final void applyReward(int reward) {
      // Codes 42, 45 and unknown codes change nothing. Example for 39: hp 5 of 6 goes to 7 and is
      // capped at 6. Code 35 raises the maximum by 2 and fills hp to the new maximum.
      switch (reward) {
         case 35:
            this.hp = this.maxhp += 2;
            GameSystem.refreshHud();
            return;
         case 36:
            this.gold += 50;
            return;
         case 37:
            this.gold += 25;
            return;
         case 38:
            ++this.keys[this.currentLevel];
            this.setRoomFlag(23);
            return;
         case 39:
            if ((this.hp += 2) > this.maxhp) {
               this.hp = this.maxhp;
            }
            break;
         case 40:
            ++this.gold;
            return;
         case 41:
            this.dungeonFlags[this.currentLevel] |= 1;
            return;
         case 42:
         case 45:
         default:
            break;
         case 43:
            this.items |= 2;
            return;
         case 44:
            this.items |= 4;
            this.selectItem(4);
            return;
         case 46:
            this.items |= 8;
            this.selectItem(8);
            return;
         case 47:
            this.items |= 16;
            this.selectItem(16);
            return;
         case 48:
            this.items |= 64;
            this.selectItem(64);
            break;
         case 49:
            this.items |= 32;
            return;
         case 50:
            this.items |= 128;
            return;
         case 51:
         case 52:
         case 53:
         case 54:
            this.dungeonFlags[this.currentLevel] |= 2;
      }

   }

   public final void advanceProgress() {
      this.playJingle(6);
      // Example: finishing level 2 sets progress to 3. isBossBeaten is then true for levels 0 to
      // 2, and isAtOrBelowProgress is true for levels 0 to 3.
      this.progress = this.currentLevel + 1;
   }

   public final boolean isAtOrBelowProgress(int level) {
      return level <= this.progress;
   }

   public final boolean isBossBeaten(int level) {
      return level < this.progress;
   }

   public final boolean takeDamage(int damage) {
      if (this.cheatsOn && this.cheatValues[3] > 0) {
         return false;
      } else {
         // Items bit 32 halves damage, rounding down, so 3 becomes 1. hp is clamped at 0, and true
         // means hp has reached 0.
         if (this.hasUnlock(32)) {
            damage >>= 1;
         }

         this.hp -= damage;
         if (this.hp < 0) {
            this.hp = 0;
         }

         return this.hp <= 0;
      }
   }

   public final void playRewardJingle() {
      this.playJingle(7);
   }

   public final void showGameOver() {
      // Action 3 opens UI 4 after the transition.
      this.pendingAction = 3;
      this.startTransition(1, -1);
   }

   public final void resumePlay() {
      GameSystem.setInputLocked(false);
      this.setState(0);
   }

   public final boolean hasUsableItem() {
      // 220 is the sum of items bits 4, 8, 16, 64 and 128.
      return (this.items & 220) > 0;
   }

   public final int getCurrentIcon() {
      return itemIcons[this.currentIcon];
   }

   private void cycleItem() {
      // currentIcon stays put only when no bit of 220 is owned and the current icon is owned.
      // Otherwise it advances, wrapping to 0, until it reaches an owned entry. While items bit 64
      // is owned, an entry whose mask is 1 is passed over.
      if ((this.items & 220) <= 0 && (this.items & itemMasks[this.currentIcon]) != 0) {
         return;
      } else {
         boolean skipFirst = (this.items & 64) > 0;
         int mask;

         do {
            if (++this.currentIcon >= itemMasks.length) {
               this.currentIcon = 0;
            }
         } while((mask = itemMasks[this.currentIcon]) == 1 && skipFirst || (this.items & mask) <= 0);

      }
   }

   private void selectItem(int mask) {
      // The mask must appear in itemMasks. Otherwise the index runs past the end and the lookup
      // throws.
      for(this.currentIcon = 0; itemMasks[this.currentIcon] != mask; ++this.currentIcon) {
      }

   }

   public final void ensureItemSelected() {
      // Moves on only when the selected icon's item is not owned.
      if ((this.items & itemMasks[this.currentIcon]) == 0) {
         this.cycleItem();
      }

   }

   public final void onButton(int key) {
      // In state 0, key 16384 sets axis 2, which the loop's key mapping never touches, and key 1
      // cycles the item. In state 1 it skips text, in state 3 keys 4096 and 8192 move the cursor,
      // and in state 91 it counts down the splash.
      switch (this.state) {
         case 0:
            if (key == 16384) {
               GameSystem.setAxis(2, 1);
            }

            if (key == 1) {
               this.cycleItem();
            }
            break;
         case 1:
            if (key == 16384) {
               this.skipText();
            }
            break;
         case 3:
            if (key == 4096) {
               this.moveCursor(-1);
            } else if (key == 8192) {
               this.moveCursor(1);
            }
            break;
         case 91:
            if (key == 16384) {
               this.countdownSplash();
            }
      }

   }

   public final boolean canResume() {
      // From play, state 0, this opens menu 1. The result is false during the splash and loading
      // states, 91 and 92, or any state from 90 up.
      if (this.state == 0) {
         this.openMenu(1);
      }

      return this.state < 90;
   }

   public final void applyAction(int action, int index) {
      // Actions 0 and 1 fall through to 4 and return. In action 5 the nested switch returns for
      // most menus. Only unmatched items in menus 1 and 2 reach the shared switch for items 11 to
      // 14.
      switch (action) {
         case 0:
         case 1:
            if (this.menuId == 7) {
               this.releasePlayer();
            }

            // A selected row offers the select soft key.
            this.refreshState();
         case 4:
            return;
         case 2:
            // The value is clamped at 0. Changing index 0 also releases the player.
            if (index >= 0 && this.menuId == 7) {
               this.cheatValues[index]--;
               if (this.cheatValues[index] < 0) {
                  this.cheatValues[index] = 0;
               }

               if (index == 0) {
                  this.releasePlayer();
               }
            }

            return;
         case 3:
            if (index >= 0 && this.menuId == 7) {
               // Cheat values stay between 0 and cheatLimits[index]-1. For index 0, that range is 0
               // to 7.
               int max = cheatLimits[index] - 1;
               this.cheatValues[index]++;
               if (this.cheatValues[index] > max) {
                  this.cheatValues[index] = max;
               }

               if (index == 0) {
                  this.releasePlayer();
               }
            }
            break;
         case 5:
            this.resetInputMode();
            int item = this.itemValues[index];
            System.out.println("AZA action " + this.menuId);
            switch (this.menuId) {
               case 0:
                  switch (item) {
                     case 2:
                        this.openUi(60);
                        return;
                     case 3:
                        // With no saved room, play starts from the level's start room. Otherwise
                        // findRoom searches by the saved roomId.
                        if (this.roomId < 0) {
                           this.setupLevelPosition();
                        }

                        this.loadDungeonAssets();
                        this.loadLevelScene();
                        this.openUi(0);
                        this.inGame = true;
                        return;
                     case 4:
                        this.openHelp(2);
                        return;
                     case 5:
                        this.openMenu(2);
                        return;
                     case 6:
                        this.openHelp(0);
                        return;
                     case 7:
                        this.openMenu(7);
                        return;
                     case 8:
                        this.openMenu(4);
                        return;
                     case 9:
                        this.returnToGame();
                     default:
                        return;
                  }
               case 1:
                  switch (item) {
                     case 9:
                        this.returnToGame();
                        return;
                     case 10:
                        this.openMenu(0);
                        return;
                  }
                  break;
               case 2:
                  break;
               case 3:
                  switch (item) {
                     // Each sound row swaps its value to the opposite label, so choosing the same
                     // row again undoes the change. Example: item 15 sets volume to 0 and the row
                     // then shows item 16.
                     case 15:
                        this.volume = 0;
                        this.stopPlayback();
                        this.setItemValue(this.selection, 16);
                        return;
                     case 16:
                        this.volume = 100;
                        this.resumeSound();
                        this.setItemValue(this.selection, 15);
                        return;
                     case 17:
                        this.soundEnabled = false;
                        this.setItemValue(this.selection, 18);
                        return;
                     case 18:
                        this.soundEnabled = true;
                        this.setItemValue(this.selection, 17);
                     default:
                        return;
                  }
               case 4:
                  switch (item) {
                     case 0:
                        // Stopping the loop makes run save and destroy the midlet.
                        this.stopLoop();
                        return;
                     case 1:
                        this.openMenu(0);
                        return;
                     default:
                        return;
                  }
               case 5:
                  switch (item) {
                     case 0:
                        // Resets progress to new-game values. The reset is written to storage by
                        // the next saveState.
                        this.initDefaults();
                        this.openMenu(0);
                        return;
                     case 1:
                        this.openMenu(2);
                        return;
                     default:
                        return;
                  }
               case 6:
                  switch (item) {
                     case 15:
                        this.volume = 100;
                        break;
                     case 16:
                        this.volume = 0;
                  }

                  // After the volume choice, loading restarts through state 92.
                  this.setState(92);
                  return;
               case 7:
                  // The row's own cheat value is the argument. Item 19 plays that sound, 20 enters
                  // that level with its levelItems, and 21 loads that dungeon, adds its items and
                  // enters at its start cell. Any other item sets inputMode 1.
                  int value = this.cheatValues[index];
                  switch (item) {
                     case 19:
                        this.playSound(value, 1);
                        break;
                     case 20:
                        this.enterWithFlags(value);
                        return;
                     case 21:
                        this.currentLevel = value;
                        this.loadDungeonAssets();
                        this.items |= levelItems[value];
                        this.enterDungeon();
                        this.inGame = true;
                        return;
                  }

                  this.inputMode = 1;
                  return;
               case 8:
                  // The row index is used directly in localeCodes and is saved at once. Once
                  // loading is done, the menu text is reloaded in place. Otherwise loading
                  // restarts.
                  this.localePrefix = this.localeCodes[index];
                  defaultLang = index;
                  this.saveState();
                  if (this.loadingDone) {
                     try {
                        this.loadMenuData();
                     } catch (Exception e) {
                     }

                     this.openMenu(2);
                     return;
                  }

                  this.setState(92);
                  return;
               default:
                  return;
            }

            switch (item) {
               case 11:
                  this.openMenu(3);
                  return;
               case 12:
                  this.openMenu(8);
                  return;
               case 13:
                  this.openMenu(5);
                  return;
               case 14:
                  this.openHelp(1);
                  return;
               default:
                  return;
            }
         case 7:
            // Back action: menu 3 returns to menu 2, and every other menu returns to menu 0.
            if (this.menuId == 3) {
               this.openMenu(2);
            } else {
               this.openMenu(0);
            }

            return;
         case 12:
            if (this.textId == 1) {
               this.openMenu(2);
            } else {
               this.openMenu(0);
            }
            break;
         case 20:
            this.cheatsOn = true;
            this.openMenu(0);
            break;
         case 30:
            // Index 1 pays 5 gold for a full heal in state 2. In state 3 it buys the shop slot at
            // cursorIndex: the price is taken, bit 1 << cursorIndex is set (slot 2 sets bit 4) and
            // the slot's reward is applied. Index 2 re-enters the dungeon at its start cell, or
            // otherwise heals and reloads the level's start room.
            switch (index) {
               case 1:
                  if (this.state == 2) {
                     this.gold -= 5;
                     this.hp = this.maxhp;
                     this.resumePlay();
                     return;
                  }

                  if (this.state == 3) {
                     this.gold -= shopPrices[this.cursorIndex];
                     this.purchased |= 1 << this.cursorIndex;
                     this.applyReward(shopItems[this.cursorIndex]);
                     this.refreshState();
                     return;
                  }

                  return;
               case 2:
                  if (this.isAtStart()) {
                     this.enterDungeon();
                     return;
                  }

                  this.hp = this.maxhp;
                  this.setupLevelPosition();
                  this.loadLevelScene();
                  this.openUi(0);
                  return;
               case 3:
               case 4:
                  this.resumePlay();
                  return;
               case 5:
                  this.openMenu(1);
                  return;
               case 6:
                  this.finishScript();
                  return;
               case 7:
                  this.skipText();
                  return;
            }
      }

   }

   public final String getItemText(int index) {
      String text;
      // Menu 8 shows language names and other menus show menuItems.
      if (this.menuId == 8) {
         text = this.languageNames[this.itemValues[index]];
      } else {
         text = this.menuItems[this.itemValues[index]];
      }

      if (this.menuId == 7) {
         int value = this.cheatValues[index];
         // Example: value 1 turns %n% into "1" and %b% into the text at yesNoIds[1].
         text = replaceWithInt(text, "%n%", value);
         // Only values 0 and 1 have a %b% text, taken through yesNoIds.
         if (value < 2) {
            text = replace(text, "%b%", this.menuItems[yesNoIds[value]]);
         }
      }

      return text;
   }

   private boolean loadState() {
      boolean loaded = false;
      byte[] data;
      // Fields are read in exactly the order saveState writes them: 123 ints and 2 booleans. Any
      // change must be made in both methods. True means every field was read. roomX and roomY are
      // not stored, and findRoom rebuilds them from roomId.
      if ((data = loadRecord(0)) != null) {
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);

         try {
            this.progress = in.readInt();
            this.currentLevel = in.readInt();

            for(int i = 0; i < 5; ++i) {
               this.keys[i] = in.readInt();
               this.dungeonFlags[i] = in.readInt();
            }

            this.roomId = in.readInt();
            this.entryDir = in.readInt();
            this.entryMode = in.readInt();

            for(int i = 0; i < 100; ++i) {
               this.roomFlags[i] = in.readInt();
            }

            this.gold = in.readInt();
            this.hp = in.readInt();
            this.maxhp = in.readInt();
            this.items = in.readInt();
            this.purchased = in.readInt();
            this.currentIcon = in.readInt();
            this.creditsShown = in.readBoolean();
            this.volume = in.readInt();
            this.soundEnabled = in.readBoolean();
            defaultLang = in.readInt();
            loaded = true;
         } catch (Exception e) {
         }
      }

      return loaded;
   }

   private boolean saveState() {
      // Once the constructor has turned saving off, nothing is written for the rest of the
      // session.
      if (this.saveDisabled) {
         return false;
      } else {
         // data stays null if writing throws before the bytes are taken.
         byte[] data = null;
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         try {
            out.writeInt(this.progress);
            out.writeInt(this.currentLevel);

            for(int i = 0; i < 5; ++i) {
               out.writeInt(this.keys[i]);
               out.writeInt(this.dungeonFlags[i]);
            }

            out.writeInt(this.roomId);
            out.writeInt(this.entryDir);
            out.writeInt(this.entryMode);

            for(int i = 0; i < 100; ++i) {
               out.writeInt(this.roomFlags[i]);
            }

            out.writeInt(this.gold);
            out.writeInt(this.hp);
            out.writeInt(this.maxhp);
            out.writeInt(this.items);
            out.writeInt(this.purchased);
            out.writeInt(this.currentIcon);
            out.writeBoolean(this.creditsShown);
            out.writeInt(this.volume);
            out.writeBoolean(this.soundEnabled);
            out.writeInt(defaultLang);
            data = bytes.toByteArray();
            out.close();
         } catch (Exception e) {
         }

         return saveRecord(0, data);
      }
   }
}
