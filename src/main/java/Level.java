import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Base class for the game levels. Derived classes supply the map size and
 * the packed data describing the objects to place on the floor; building the
 * map, collisions, rendering and game play live here.
 */
public abstract class Level
   extends Scene
   // The level listens to its own sound players to be told when a sound
   // starts or stops.
   implements PlayerListener
{
   /**
    * Object lookup for each map cell. The lower 16 bits hold the index of
    * the first object of the cell in objects, the upper bits the number of
    * objects in the cell. A value of 0 marks a cell nothing was added to.
    */
   private int cells[][];
   
   /**
    * Objects placed on the level map. The objects of a cell are stored
    * together, sorted by their height.
    */
   private Mesh objects[];
   
   /**
    * Camera distance for each camera phase.
    */
   private static final int distanceTable[] = {8, 8, 5, 2};

   /**
    * Camera height for each camera phase.
    */
   private static final int heightTable[] = {0x20000, 0x40000, 0x80000, 0xC0000};
   
   /**
    * Camera pitch angle for each camera phase.
    */
   private static final int angleTable[] = {0x40000, 0x80000, 0x180000, 0x280000};
   
   /**
    * Camera mode for each camera phase.
    */
   private static final int modeTable[] = {0x36, 0x2C, -1, -1};
   
   
   /**
    * Font used by the user interface.
    */
   public Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
      
   /**
    * Whether the game is currently paused.
    */
   private boolean paused = false;

   /**
    * Object used to report the level state. The same object is returned
    * every time to save on allocations.
    */
   private GameEvent status;
   
   /**
    * Index of the current camera phase.
    */
   private int phase = 1;
   
   /**
    * Bounds of the level floor.
    */
   public int maxX, minX, maxZ, minZ;
   
   /**
    * Number of gems collected by the player.
    */
   private int gemCount;
   
   /**
    * Number of gems that need to be collected before the boss appears.
    */
   public int gemTarget;

   /**
    * Gem count shown as the second goal on the status bar.
    */
   public int exitGoal;

   /**
    * Particles placed around the edges of the level.
    */
   public Particle particles[];
   
   /**
    * Whether particles are placed on the perimeter of the level.
    */
   public boolean hasParticles;
      
   /**
    * Gem pickups in the level.
    */
   public Pickup pickups[];
   
   /**
    * Keys in the level.
    */
   public Switch switches[];
   
   /**
    * Moving blocks in the level.
    */
   public Block blocks[];
   
   /**
    * Boss on this level.
    */
   public Boss boss;
   
   /**
    * Fixed point camera view matrix.
    */
   public FixedMatrix frameMatrix = new FixedMatrix();

   /**
    * Additional fixed point matrix.
    */
   public FixedMatrix pendingMatrix = new FixedMatrix();

   /**
    * Digit images.
    */
   private static Image digitsImage;
   
   /**
    * Bottom border image.
    */
   private static Image bottomBorderImage;
   
   /**
    * Top background image behind the gem and time info.
    */
   private static Image topBackgroundImage;
      
   /**
    * Object returned by findObjectAt when no object in the cell decides.
    */
   public TileMesh noHit = new TileMesh(0, 0, 0);
   
   /**
    * Players used for the sounds used on the level.
    */
   private static Player players[];
   
   /**
    * Whether the sounds have been loaded.
    */
   private static boolean soundLoaded = false;

   /**
    * Index of the sound currently being played.
    */
   private int playingIndex = -1;
   
   /**
    * Index of the sound to play once the current one has stopped.
    */
   private volatile int pendingIndex = -1;
   
   /**
    * Set when a pending sound has been started after the previous one
    * stopped.
    */
   private volatile boolean needsResume = false;
   
   /**
    * Sound files used on the level. The order has to match the SOUND_...
    * constants in this class.
    */
   private static final String soundFiles[] =
   {
      "/gem.amr", 
      "/lfail.amr", 
      "/ldone.amr", 
      "/gkey.amr", 
      "/odoor.amr",
      "/fling.amr"
   };

   /**
    * Sky image used by the camera.
    */
   private static TileImage skyline;

   /**
    * Index of the level in the game.
    */
   public int levelIndex;
   
   /**
    * Sound index for picking up a gem.
    */
   private static final int SOUND_GEM = 0;
   
   /**
    * Sound index played when the player has been rusted.
    */
   private static final int SOUND_RUSTED = 1;
   
   /**
    * Sound index played when the level is finished.
    */
   private static final int SOUND_DONE = 2;
   
   /**
    * Sound index for picking up a key.
    */
   private static final int SOUND_KEY = 3;
   
   /**
    * Sound index played when a gate opens.
    */
   private static final int SOUND_GATE = 4;
   
   /**
    * Sound index played when the player is flung upwards.
    */
   private static final int SOUND_FLING = 5;
   
   /**
    * Whether the player has rusted.
    */
   private boolean rusted = false;
   
   /**
    * Whether the player has completed the level.
    */
   private boolean levelDone = false;

   /**
    * Countdown used after the level has been completed or failed.
    */
   private int timer;

   /**
    * Whether the intro camera movement is running.
    */
   private boolean introActive;

   /**
    * Whether the intro camera is still turning around the level.
    */
   private boolean turning;

   /**
    * Lowest camera distance during the intro.
    */
   private int minDistance;

   /**
    * Angle the intro camera has turned so far.
    */
   private int introTurn;

   /**
    * Whether the player has reached the exit.
    */
   private boolean finished = false;

   /**
    * Bit mask of the keys the player has collected.
    */
   private int collectedKeys = 0;

   /**
    * Body part of the player model.
    */
   public BodyModel bodyLayer = new BodyModel();

   /**
    * Overlay part of the player model.
    */
   public OverlayModel overlayLayer = new OverlayModel();

   /**
    * Facing angle of the player.
    */
   public int angle;

   /**
    * Angle used for the player movement.
    */
   public int lastAngle;

   /**
    * Extra turn applied to the player model after rusting.
    */
   public int spin;

   /**
    * Player position.
    */
   public int posX;
   public int height;
   public int posZ;

   /**
    * Whether the player is crouching.
    */
   public boolean crouching;

   /**
    * Object the player is standing on.
    */
   public Mesh standingOn = null;

   /**
    * Rolling angle of the player model.
    */
   public int roll = 0;

   /**
    * Vertical speed of the player.
    */
   public int verticalSpeed = 0;

   /**
    * Camera distance from the point it looks at.
    */
   public int camDistance;

   /**
    * Camera heading.
    */
   public int heading;

   /**
    * Point the camera looks at.
    */
   public int camX;
   public int camHeight;
   public int camZ;

   /**
    * Seconds elapsed on the level.
    */
   public int seconds = 0;

   /**
    * Time of the previous update.
    */
   public int lastTime = 0;

   /**
    * Whether the movement keys are latched while in the air.
    */
   private boolean airborne = false;

   /**
    * Movement keys latched while in the air.
    */
   private int latchedKeys;
   
   static
   {
      try 
      {
         // If an image fails to load, the exception is ignored and that image stays null. draw
         // uses all three images.
         bottomBorderImage = Image.createImage("/BottomBorder.png");
         topBackgroundImage = Image.createImage("/topbg.png");
         digitsImage = Image.createImage("/RoboDigitsBig16.png");
      } catch (IOException e) 
      {
      }
      skyline = new TileImage("/skyline.png", true);
   }

   /**
    * Returns the number of columns in the level map.
    * @return columns in the level count
    */
   public abstract int getColumns();
   
   /**
    * Returns the number of rows in the level map.
    * @return rows in level count
    */
   public abstract int getRows();
   
   /**
    * Returns the number of level objects to create.
    * @return objects to create
    */
   public abstract int getObjectCount();
   
   /**
    * Returns the key flags of the level.
    * @return key flags, 0 by default
    */
   public int getKeyFlags()
   {
      return 0;
   }
   
   /**
    * Returns the packed object data for the level.
    * <p>
    *    <b>Descriptor</b><br>
    *    &nbsp; bits 0-5: type of the object<br>
    *    &nbsp; bits 6-7: object flags<br>
    *    &nbsp; bits 8-14: number of copies to create
    * </p>
    * <p>
    *    <b>Position</b><br>
    *    &nbsp; bits 0-4: X position<br>
    *    &nbsp; bits 5-9: height<br>
    *    &nbsp; bits 10-14: Z position
    * </p>
    * <p>
    *    <b>Repeater</b>, present unless exactly one copy is created<br>
    *    &nbsp; bits 0-6: height step<br>
    *    &nbsp; bits 7-10: Z step plus 8<br>
    *    &nbsp; bits 11-14: X step plus 8
    * </p>
    * <p>Some object types are followed by extra values.</p>
    * 
    * @return packaged object generation data 
    */
   public abstract short[] getLevelData();

   /**
    * Returns the gem positions for this level, one value per gem:
    * bits 0-4 X, bits 5-9 height, bits 10-14 Z.
    * 
    * @return packaged gem placement data
    */
   public abstract short[] getPickupData();
   
   /**
    * Returns the key positions for this level, one value per key:
    * bits 0-4 X, bits 5-9 height, bits 10-14 Z.
    * 
    * @return packaged key placement data, or null if there are no keys
    */
   public short[] getKeyData()
   {
      return null;
   }

   /**
    * Returns the block data for the level, three values per block.<br><br>
    * Value 1:<br>
    * &nbsp; bits 0-4: X position in the map<br>
    * &nbsp; bits 5-9: height<br>
    * &nbsp; bits 10-14: Z position in the map<br><br>
    *    
    * Value 2:<br>
    * &nbsp; bits 0-6: X step plus 8<br>
    * &nbsp; bits 7-13: Z step plus 8<br><br>
    *    
    * Value 3:<br>
    * &nbsp; bits 0-1: a value of 1 sets a different offset speed<br>
    * &nbsp; bit 2: if set the block is created without steps<br>
    * 
    * @return layout data packed into shorts
    */
   public abstract short[] getBlockData();
   
   /**
    * Loads the sounds used by the game. Players that are no longer
    * prefetched are closed and recreated.
    */
   private synchronized void loadSounds()
   {
      if (players == null)
      {
         players = new Player[soundFiles.length];
      }
      
      for (int i = 0; i < soundFiles.length; i++)
      {
         // Players that are not prefetched any more are closed and replaced.
         Player player = players[i];
         // The players are static and shared by all levels. One that has left the PREFETCHED state
         // is closed and replaced. A kept player is handed on to this level, which dispose takes
         // back from.
         if (player != null && player.getState() != Player.PREFETCHED)
         {
            player.close();
            player = null;
         } else if (player != null)
         {
            player.addPlayerListener(this);
         }
         
         if (player == null)
         {
            try 
            {
               // The resource is loaded through the Object class so the path is looked up from the
               // root of the application's resources.
               InputStream stream = Class.forName("java.lang.Object").getResourceAsStream(soundFiles[i]);
               player = Manager.createPlayer(stream, "audio/amr");
               
               player.realize();
               player.prefetch();
               player.setLoopCount(1);
               player.addPlayerListener(this);
            } catch (Exception x)
            {
               // The sound stays null.
            }
         }
         
         players[i] = player;
      }
      
      soundLoaded = true;
   }
   
   /**
    * Plays the given sound. If a sound is already playing it is stopped and
    * the new sound is started from the listener once the stop is reported.
    * @param sound index of the sound
    */
   private synchronized void playSound(int sound)
   {
      // Sounds are only started or queued while app.soundOn is true.
      if (app.soundOn)
      {
         if (playingIndex != -1)
         {
            // While a sound is playing, the new one is queued and the current one is stopped.
            // playerUpdate starts the queued sound when the stop event arrives.
            pendingIndex = sound;
         
            try {
               players[playingIndex].stop();
               // Rewound, so a stopped sound plays from its start when it is queued again.
               players[playingIndex].setMediaTime(0);
            } catch (Exception e) 
            {
            }
         } else 
         {
            try {
               players[sound].start();
            } catch (Exception ex)
            {
            }
         }
      }
   }

   /**
    * Sound listener called by the sound system when a state has changed.
    */
   public synchronized void playerUpdate(Player playing, String event, Object eventData)
   {
      // Find the index of the player that sent the event.
      final int MIN_VALUE = -1;
      int index = MIN_VALUE;
      
      int playerCount = players.length;
      for (int i = 0; i < playerCount; i++)
      {
         if (players[i] == playing) 
         {
            index = i;
            break;
         }
      }
      
      if (index != MIN_VALUE)
      {
         // The event is compared by reference with the PlayerListener constant, as the player
         // passes that constant itself.
         if (event == PlayerListener.STARTED)
         {
            needsResume = false;
            playingIndex = index;
         } else 
         {
            // Any other event starts the pending sound if there is one.
            if (pendingIndex != MIN_VALUE)
            {
               try {
                  players[pendingIndex].start();
                  needsResume = true;
                  pendingIndex = MIN_VALUE;
               } catch (Exception e) 
               {
               }
            } else
            {
               // This branch runs only when pendingIndex is -1, so it marks that no sound is
               // playing.
               playingIndex = pendingIndex;
            }
         }
      }
   }
   
   /**
    * Creates a new game level with the given index.
    * @param level index of the level
    * @param hasParticles whether particles are placed around the level
    */
   public Level(int level, boolean hasParticles)
   {
      levelIndex = level;
      this.hasParticles = hasParticles;
      
      // Start position of the player.
      posX = 0x20000;
      height = 0;
      posZ = 0x20000;
      crouching = false;
      
      loadSounds();
   }

   /**
    * Creates the level tile map.
    */
   private void buildLevel()
   {
      minX = 0;
      // The bounds are in fixed point with 1 << 18 per cell. For example, 10 columns give maxX =
      // 0x280000.
      maxX = getColumns() << 18;
      minZ = 0;
      maxZ = getRows() << 18;
      
      cells = new int[getRows()][getColumns()];
      objects = new Mesh[getObjectCount()];
      for (int y = 0; y < getRows(); y++)
      {
         for (int x = 0; x < getColumns(); x++)
            cells[y][x] = 0;
      }
      
      // Place particles along the edges of the level.
      if (hasParticles)
      {
         // There are two particles per column and two per row, one just past each opposite edge.
         // Particles are placed 1 << 12 outside the bounds, each centred in its cell.
         particles = new Particle[(getColumns() + getRows()) << 1];
         int i;
         int limit = getColumns() << 1;
         for (i = 0; i < limit; i++)
         {
            particles[i] = new Particle();
            particles[i].transform.reset();
            
            // Pairs of particles along X, one just past each Z edge.
            particles[i].transform.tx = (1 << 17) + ((i >> 1) << 18);
            particles[i].transform.tz = (0 == (i & 1)) ? maxZ + (1 << 12) : minZ - (1 << 12);
            
            // Mirroring alternates in pairs of indices together with the side of the map, so
            // neighbouring particles do not all face the same way.
            if (0 == ((i & 1) ^ ((i >> 2) & 1)))
            {
               particles[i].mirrored = true;
            }
         }
         
         // Pairs of particles along Z, one just past each X edge.
         int term = 0;
         for (; i < particles.length; i++, term++)
         {
            particles[i] = new Particle();
            particles[i].transform.reset();
            particles[i].transform.tx = (0 == (term & 1)) ? maxX + (1 << 12) : minX - (1 << 12);
            particles[i].transform.tz = (1 << 17) + ((term >> 1) << 18);
            particles[i].setYaw(0x400000);
            
            if (0 != ((term & 1) ^ ((term >> 2) & 1)))
            {
               particles[i].mirrored = true;
            }
         }
      }

      // Add the objects described by the level data to the map.
      int stack = 0;
      short levelData[] = getLevelData();
      for (int i = 0, limit = levelData.length; i < limit;)
      {
         int descriptor = levelData[i++];
         int count = (descriptor >> 8) & 0x7F;
         
         int next = levelData[i++];
         int px = next & 0x1F;
         // The 5-bit height field becomes a negative fixed point height, because up is negative Y.
         // The field is shifted to h << 11, negated, then shifted by 5, giving -(h << 16). For
         // example, h = 2 gives -0x20000.
         int py = -((next & 0x3E0) << 6) << 5;
         int pz = (next >> 10) & 0x1F;
         
         int dx = 0, dy = 0, dz = 0;
         int type = descriptor & 0x3F;
         // The two flag bits, quarter turns, are moved to bits 22-23 before they are passed to setYaw.
         int flags = (descriptor & 0xC0) << 16;
         if (count != 1)
         {
            short additional = levelData[i++];
            // The X and Z steps are stored with a bias of 8, so each step is a whole number of
            // cells from -8 to 7. The height step is a fixed point amount with 1 << 12 per unit,
            // going upward.
            dz = ((additional >> 7) & 0xF) - 8;
            dy = -((additional & 0x7F) << 12);
            dx = ((additional >> 11) & 0xF) - 8;
         }
         
         for (int c = count; c > 0; c--)
         {
            // Some objects get an additional shadow object on the floor.
            Mesh object = null, shadow = null;
            int shadowHeight = 0;
            
            switch (type)
            {
               case 0x00:
               case 0x0F:
                  object = new Crate(px, py, pz);
                  if (type == 0x0F)
                  {
                     ((Crate)object).locked = true;
                  }
                  
                  // A floor shadow is added only for crates higher than -(2 << 18). Crates placed
                  // higher up get none.
                  if (py > -(2 << 18))
                  {
                     shadow = new Shadow(px, 0, pz);
                     shadowHeight = 0;
                  }
                  break;

               case 0x01:
               {
                  object = new BoundedZone(px, py, pz);
                  break;
               }
               
               case 0x02:
                  {
                     // Two extra values follow in the level data.
                     int r = levelData[i++];
                     int bz = -((r & 0xFF) << 14);
                     int bx = -((r & 0x7F00) << 6);
                     int br = levelData[i++] << 4;
                     
                     object = new Crate(px, py, pz, bx, bz, br);
                     break;
                  }
               
               case 0x03:
               {
                  object = new Spike(px, py, pz);
                  break;
               }
               
               case 0x04:
               {
                  // Two extra values follow in the level data.
                  int r = levelData[i++];
                  int bz = -((r & 0xFF) << 14);
                  int bx = -((r & 0x7F00) << 6);
                  int br = levelData[i++] << 4;
                  
                  object = new Lever(px, py, pz, bx, bz, br);
                  break;
               }
               
               case 0x05:
               case 0x0B:
                  object = new Door(px, py, pz, (type == 0x0B));
                  shadow = new Shadow(px, 0, pz);
                  shadowHeight = 0;
                  break;
                  
               case 0x06:
                  object = new Shadow(px, py, pz);
                  break;
               
               case 0x07:
               {
                  // One extra value follows in the level data.
                  short gateColor = levelData[i++];
                  object = new Gate(px, py, pz, gateColor);
                  break;
               }
               
               case 0x08:
                  object = new Crate(px, py, pz, true);
                  if (py > -(2 << 18))
                  {
                     shadow = new Shadow(px, 0, pz);
                     shadowHeight = 0;
                  }
                  break;
                  
               case 0x09:
                  object = new Ledge(px, py, pz);
                  break;
               
               case 0x0A:
                  object = new Turret(px, py, pz);
                  break;
               
               case 0x0C:
                  object = new Spinner(px, py, pz, false);
                  break;
                  
               case 0x0D:
                  object = new Spinner(px, py, pz, true);
                  break;
                    
               case 0x0E:
               case 0x10:
                  object = new Ladder(px, py, pz, (type == 0x10));
                  break;

               default:
                  break;
            }

            // This call requires a non-null object. An unknown type falls to default with object
            // still null. The running stack counter is the array slot for the new object, so
            // objects must be sized by getObjectCount to hold every object and shadow created
            // here.
            insertObject(object, px, py, pz, stack++);
            object.setYaw(flags);
            
            if (shadow != null)
            {
               // A shadow is always inserted at height 0, the floor, regardless of the owner's
               // height.
               insertObject(shadow, px, shadowHeight, pz, stack++);
               shadow.setYaw(flags);
            }

            // Step to the position of the next copy.
            px += dx;
            py += dy;
            pz += dz;
         }
      }
      
      short pickupData[] = getPickupData();
      pickups = new Pickup[pickupData.length];
      for (int i = 0; i < pickups.length; i++)
      {
         int value = pickupData[i];
         pickups[i] = new Pickup(value & 0x1F, -((value & 0x3E0) << 6) << 5, (value >> 10) & 0x1F);
      }
      
      // Each key gets its index in the array.
      short keyData[] = getKeyData();
      if (keyData != null)
      {
         switches = new Switch[keyData.length];
         for (int i = 0; i < switches.length; i++)
         {
            int value = keyData[i];
            switches[i] = new Switch(value & 0x1F, -((value & 0x3E0) << 6) << 5, (value >> 10) & 0x1F, i);
         }
      } else 
      {
         switches = null;
      }
      
      // Blocks are described by three values each.
      short boxData[] = getBlockData();
      blocks = new Block[boxData.length / 3];
      for (int i = 0; i < boxData.length; i += 3)
      {
         int offset = boxData[i];
         int px = offset & 0x1F;
         int py = -((offset & 0x3E0) << 6) << 5;
         int pz = (offset >> 10) & 0x1F;
         int mask = boxData[i + 1];
         int dx = (0x7F & mask) - 8;
         int dz = ((mask >> 7) & 0x7F) - 8;
         int flags = boxData[i + 2];
            
         if (0 == (flags & 4))
         {
            blocks[i / 3] = new Block(px, py, pz, dx, dz);
         } else
         {
            blocks[i / 3] = new Block(px, py, pz);
         }
         
         switch (flags & 3)
         {
            case 1:
            {
               blocks[i / 3].offsetSpeed = 128;
               break;
            }            
            default:
               break;
         }
      }
      
      spin = 0;
      gemCount = 0;
      status = new GameEvent("", 0, 0, levelIndex);
   }

   /**
    * Sets up the camera settings for the level.
    * @param camera
    */
   public void addHud(Camera camera)
   {
      Settings.projectionShift = 7;
      
      // Camera modes of -1 in modeTable belong to the two highest phases.
      Camera.mode = modeTable[phase];
      Camera.skyImage = skyline;
      Camera.fogColor = 0x555577;
      
      Settings.farLimit = 2097152;
      Camera.apply();
   }
   
   /**
    * Builds the level and starts the intro camera movement.
    */
   public void onStart()
   {
      buildLevel();
      
      introActive = true;
      turning = true;
      introTurn = 0;
      
      // The intro camera starts looking at the center of the map.
      camX = (getColumns() >> 1) << 18;
      camX += 1 << 17;
      camZ = (getRows() >> 1) << 18;
      camZ += 1 << 17;
      camHeight = height;
      
      // The initial camera distance depends on the smaller map dimension.
      int shortSide = Math.min(getColumns(), getRows());
      // The starting distance is 1.5 cells per cell of the smaller dimension. For example, a
      // 6-cell side gives 0x180000 + 0xC0000 = 0x240000, which is 9 cells.
      camDistance = (shortSide << 18) + (shortSide << 17);
      minDistance = camDistance >> 1;
      
      heading = 0;
      
      status = new GameEvent("", 0, 0, levelIndex);
      
      // The first findObjectAt needs the map built above, so buildLevel must run before it.
      standingOn = findObjectAt(posX, height, posZ, posX, posZ, true);
   }
      
   /**
    * Inserts an object into the per-cell objects map. Objects of a cell are
    * kept sorted by height; a shadow at the same height is replaced.
    * 
    * @param object object to insert
    * @param x column X to add the object in
    * @param y the height of the object
    * @param z column Z to add the object in
    * @param index of the object in the associated array
    */
   private void insertObject(Mesh object, int x, int y, int z, int index)
   {
      // A cell value of 0 means "no objects yet". The first object stores a count of 1 in the
      // upper 16 bits and its own slot as the start index.
      if (cells[z][x] == 0)
      {
         cells[z][x] = (1 << 16) | index;
         objects[index] = object;
      } else
      {
         int old = cells[z][x];
         int start = (old & 0xFFFF);
         int limit = start + ((old >> 16));
      
         int i;
         
         // Find the insertion point by height.
         for (i = start; i < limit; i++)
         {
            if (objects[i].transform.ty >= object.transform.ty)
               break;
         }
         
         // When two objects share a height: a new shadow under an existing QuadMesh is dropped,
         // and an existing shadow is overwritten by the new object. In both cases the cell count
         // does not change.
         if (i < limit && objects[i].transform.ty == object.transform.ty)
         {
            if (object instanceof Shadow && objects[i] instanceof QuadMesh)
            {
               return;
            }
            
            // A shadow at the same height is replaced by the new object.
            if (objects[i] instanceof Shadow)
            {
               objects[i] = object;
               return;
            }
         }
         
         // Every later slot moves up by one to open slot i. The last slot of the array is
         // overwritten, so this depends on objects.length matching the total number of objects.
         for (int j = objects.length - 1; j > i; j--)
         {
            objects[j] = objects[j - 1];
         }
         objects[i] = object;
         
         // Move the start index of every cell at or behind the insertion point.
         for (int cy = 0; cy < getRows(); cy++)
         {
            int cols[] = cells[cy];
            for (int cx = 0; cx < getColumns(); cx++)
            {
               int data = cols[cx];
               int pos = data & 0xFFFF;
               if (pos >= i)
                  data = (data & 0x7FFF0000) | (pos + 1);
               cols[cx] = data;
            }
         }  
         
         // The cell's own entry is rebuilt from its previous start and its count plus one. This
         // undoes any start increment the loop above may have applied to this same cell.
         cells[z][x] = ((old & 0xFFFF) | ((old >> 16) + 1) << 16);
      }
   }
   
   
   /**
    * Renders the level on the screen.
    * @param view fixed point view matrix
    * @param camera camera to render with
    */
   public void renderScene(FixedMatrix view, Camera camera)
   {
      int i;
      if (hasParticles)
      {
         for (i = 0; i < particles.length; i++)
         {
            particles[i].render(view, camera);
         }
      }
      
      // Objects are drawn in rings of cells around the cell the camera
      // looks at.
      int lx = camX >> 18;
      int ly = camZ >> 18;
      int mx = getColumns();
      int my = getRows();
      
      if (lx >= 0 && lx < mx && ly >= 0 && ly < my)
      {
         int data = cells[ly][lx];
         int index = data & 0xFFFF;
         int entries = data >> 16;
         
         for (i = 0; i < entries; i++)
         {
            objects[index + i].render(view, camera);
         }
      }

      // Only cells up to 7 rings away from the looked-at cell are drawn, which is a 15 by 15
      // block. Objects further away are not rendered.
      final int range = 8;
      
      for (int ring = 1; ring < range; ring++)
      {  
         // Rows above and below the center.
         int sx = Math.max(lx  - ring, 0);
         int tx = Math.min(lx + ring, mx - 1);

         int py = ly - ring; 
         if (py >= 0 && py < my)
         {
            int cols[] = cells[py];

            for (int i2 = sx; i2 <= tx; i2++)
            {
               int data = cols[i2];
               int index = data & 0xFFFF;
               int entries = data >> 16;
               for (i = 0; i < entries; i++)
               {
                  objects[index + i].render(view, camera);
               }
            }
         }
         
         py = ly + ring;
         if (py >= 0 && py < my)
         {
            int cols[] = cells[py];

            for (int i2 = sx; i2 <= tx; i2++)
            {
               int data = cols[i2];
               int index = data & 0xFFFF;
               int entries = data >> 16;
               for (i = 0; i < entries; i++)
               {
                  objects[index + i].render(view, camera);
               }
            }
         }

         // Columns left and right of the center, without the corners that
         // the rows already covered.
         sx = Math.max(1 + (ly  - ring), 0);
         tx = Math.min((ly + ring) - 1, my - 1);
         
         int px = lx - ring;
         if (px >= 0 && px < mx)
         {
            for (int j = sx; j <= tx; j++)
            {
               int data = cells[j][px];
               int index = data & 0xFFFF;
               int entries = data >> 16;
               for (i = 0; i < entries; i++)
               {
                  objects[index + i].render(view, camera);
               }
            }
         }
       
         px = lx + ring;
         if (px >= 0 && px < mx)
         {
            for (int j = sx; j <= tx; j++)
            {
               int data = cells[j][px];
               int index = data & 0xFFFF;
               int entries = data >> 16;
               for (i = 0; i < entries; i++)
               {
                  objects[index + i].render(view, camera);
               }
            }
         }
      }
         
      for (i = 0, mx = pickups.length; i < mx; i++)
      {
         Pickup pickup = pickups[i];
         if (pickup != null)
         {
            pickup.render(view, camera);
         }
      }
      
      if (switches != null)
      {
         for (i = 0, mx = switches.length; i < mx; i++)
         {
            Switch key = switches[i];
            if (key != null)
            {
               key.render(view, camera);
            }
         }
      }
         
      for (i = 0, mx = blocks.length; i < mx; i++)
      {
         Block block = blocks[i];
         block.render(view, camera);
      }
      
      // The boss is only shown once enough gems have been collected.
      if (gemCount >= gemTarget)
      {
         // boss is used once gemCount reaches gemTarget, so the level must set it. With a
         // gemTarget of 0 it is used from the first frame.
         boss.render(view, camera);
      }
   }
   
   /**
    * Draws a digit from the digit strip image by clipping to its area.
    * @param graphics
    * @param x
    * @param digit
    */
   private final static void drawDigit(Graphics graphics, int x, int digit)
   {
      graphics.setClip(x, 4, 16, 32);
      // The digit strip holds 16-pixel wide frames. The image is shifted left by digit * 16 under
      // a 16 by 32 clip. For example, digit 3 is drawn at x - 48. Frames 12 to 15 are used as the
      // goal icons.
      graphics.drawImage(digitsImage, x - (digit << 4), 4, Graphics.TOP | Graphics.LEFT);
      // The clip is restored to the full 176 by 208 screen that the status bar layout assumes.
      graphics.setClip(0, 0, 176, 208);
   }
   
   /**
    * Draws the status bar and, when paused, the pause message.
    * 
    * @param graphics
    * @param full whether to draw the bottom border too
    */
   public void draw(Graphics graphics, boolean full)
   {
      graphics.setClip(0, 0, 176, 208);
      DirectUtils.getDirectGraphics(graphics);
      
      if (full)
      {
         graphics.drawImage(bottomBorderImage, 0, 208, Graphics.BOTTOM | Graphics.LEFT);
      }
      
      graphics.drawImage(topBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      
      drawDigit(graphics, 124, (gemCount >= gemTarget) ? 13 : 12);
      drawDigit(graphics, 156, (gemCount >= exitGoal) ? 15 : 14);
      
      // The time is shown as minutes and seconds, at most 9:59.
      int time = ((levelDone || rusted) ? status.param : seconds);
      int min = time / 60;
      int sec = time % 60;
      // For example, 125 seconds is shown as 2, 0 and 5. Anything of 10 minutes or more stays at
      // 9:59.
      if (min > 9)
      {
         min = 9;
         sec = 59;
      }
      
      int ten = sec / 10;
      int one = sec % 10;
      
      drawDigit(graphics, 44, min);
      drawDigit(graphics, 76, ten);
      drawDigit(graphics, 92, one);
      
      if (paused)
      {
         graphics.setFont(font);
         graphics.setColor(0);
         // Each line is drawn in black and then in white one pixel lower and to the right, which
         // gives a shadowed look.
         graphics.drawString("Game paused", 88, 48, Graphics.HCENTER | Graphics.TOP);
         graphics.drawString("Press fire to continue", 88, 64, Graphics.HCENTER | Graphics.TOP);
         graphics.setColor(0xFFFFFF);
         graphics.drawString("Game paused", 89, 49, Graphics.HCENTER | Graphics.TOP);
         graphics.drawString("Press fire to continue", 89, 65, Graphics.HCENTER | Graphics.TOP);
      }
   }
   
   /**
    * Checks whether all objects in the given cell let the player move there.
    * @param column cell column
    * @param row cell row
    * @param height height of the player
    * @param prevX previous X position
    * @param prevZ previous Z position
    * @param withKeys whether to pass the collected keys to the objects
    * @return whether the cell can be entered; false outside the map
    */
   public boolean collideAt(int column, int row, int height, int prevX, int prevZ, boolean withKeys)
   {
      if (column < 0 || row < 0 || column >= getColumns() || row >= getRows())
         return false;

      boolean can = true;
      int data = cells[row][column];
      int index = data & 0xFFFF;
      int entries = data >> 16;
      for (int i = 0; i < entries; i++)
      {
         // The key mask is passed only when withKeys is true. Otherwise objects are asked with no
         // keys.
         can &= objects[i + index].canMove(withKeys ? collectedKeys : 0, height, prevX, prevZ);
      }
      
      return can;
   }
   
   /**
    * Checks whether the player at this position is killed, either by the
    * object it stands on or by touching a block.
    * @param x coordinate to check
    * @param y coordinate to check
    * @param z coordinate to check
    * @return whether the position is deadly
    */
   public boolean isDeadly(int x, int y, int z)
   {
      boolean hit = false;
      
      if (standingOn != null)
      {
         // A sampleHeight result of 2 from the object being stood on counts as deadly.
         hit |= (standingOn.sampleHeight(x, y, z, x >> 18, z >> 18) == 2);
      }
      
      // The squared radius is in the units isInRange uses. Its square root is about 554, which
      // times 256 is about 0x22A00 in position units.
      int radius = (3 << 17);
      
      for (int i = 0, limit = blocks.length; i < limit; i++)
      {
         hit |= isInRange(blocks[i], x, y, z, radius);
      }
 
      return hit;
   }
   
   /**
    * Returns the flag telling if the level is finished.
    * @return whether the level is done
    */
   public boolean isFinished()
   {
      return finished;
   }
   
   /**
    * Checks if the position is inside the radius of the given object.
    * @param obj object to test against
    * @param x position to check
    * @param y position to check
    * @param z position to check
    * @param squaredRadius squared radius in reduced precision
    * @return whether the position is in range
    */
   public boolean isInRange(Model3D obj, int x, int y, int z, int squaredRadius)
   {
      boolean hit = false;
      
      // The offsets are reduced by 8 bits before squaring so the sum of squares stays within an
      // int for nearby objects. squaredRadius is therefore in (1 << 8)-sized units. For example, 4
      // << 16 means a distance of 512 << 8, which is 0x20000.
      int dx = (x - obj.transform.tx) >> 8;
      int dy = (y - obj.transform.ty) >> 8;
      int dz = (z - obj.transform.tz) >> 8;
      
      if (((dx * dx) + (dy * dy) + (dz * dz)) <= squaredRadius)
      {
         hit = true;
      }
      
      return hit;
   }
   
   /**
    * Collects the gems and keys in range of the position and checks whether
    * the player has reached the boss.
    * @param x position to check
    * @param y position to check
    * @param z position to check
    */
   public void collectPickups(int x, int y, int z)
   {
      for (int i = 0, limit = pickups.length; i < limit; i++)
      {
         Pickup pickup = pickups[i];
         if (pickup != null && isInRange(pickup, x, y, z, 4 << 16))
         {
            pickups[i] =  null;
            gemCount++;
            playSound(SOUND_GEM);
         }
      }
      
      // Collected keys are added to the key mask.
      if (switches != null)
      {
         for (int i = 0, len = switches.length; i < len; i++)
         {
            Switch key = switches[i];
            if (key != null && isInRange(key, x, y, z, 4 << 16))
            {
               switches[i] = null;
               // Key i sets bit i of the mask, so at most 32 keys can be told apart.
               collectedKeys |= 1 << i;
               playSound(SOUND_KEY);
            }
         }
      }
      
      if (gemCount >= gemTarget && isInRange(boss, x, y, z, 4 << 16))
      {
         finished = true;
      }
   }
   
   /**
    * Finds the object the player stands on at the given position. The
    * objects of the cell are asked in order until one decides.
    * @param travelX position to check
    * @param travelY height to check
    * @param travelZ position to check
    * @param prevX previous X position
    * @param prevZ previous Z position
    * @param setHit whether the objects may trigger their effects
    * @return object to stand on, null if the position is blocked, or noHit
    */
   public Mesh findObjectAt(int travelX, int travelY, int travelZ, int prevX, int prevZ, boolean setHit)
   {
      Mesh obj = noHit;
      
      // The position is not bounds checked here. Callers must pass coordinates inside the map, as
      // pollInput does by clamping posX and posZ first.
      int data = cells[travelZ >> 18][travelX >> 18];
      int index = data & 0xFFFF;
      boolean running = true;
      for (int i = index, limit = index + (data >> 16); i < limit && running; i++)
      {
         Mesh next = objects[i];
         // The sampleHeight results are: 0 means stand on this object; 1 means blocked; 2 means
         // deadly (the object is returned only when setHit is true); 5 means a gate, blocked
         // whether or not it opens; 8 means a fling pad. Any other value passes on to the next
         // object in the cell. If no object decides, noHit is returned.
         switch (next.sampleHeight(travelX, travelY, travelZ, prevX, prevZ))
         {
            case 0:
            {
               obj = next;
               running = false;
               break;
            }

            case 1:
            {
               obj = null;
               running = false;
               break;
            }

            case 2:
            {
               obj = (setHit) ? next : null;
               running = false;
               break;
            }

            case 5:
            {
               // A gate opens if the collected keys fit it.
               if (setHit)
               {
                  if (((Gate)next).tryOpen(collectedKeys))
                  {
                     playSound(SOUND_GATE);
                  }
               }
               obj = null;
               running = false;
               break;
            }

            case 8:
            {
               // The player is flung upwards.
               if (setHit)
               {
                  // -0x14000 is the fling speed. It is 2.5 times the normal jump speed of -0x8000.
                  verticalSpeed = -0x14000;
                  playSound(SOUND_FLING);
                  obj = next;
                  running = false;
               } else
               {
                  obj = next;
                  running = false;
               }
               break;
            }

            default:
               break;
         }
      }
      
      return obj;
   }
      
   /**
    * Handles the input and updates the state of the level.
    * @param keys bits for the keys that are held down
    * @param pressed bits for the keys that were pressed
    * @param time current time in milliseconds
    * @return level playtime status
    */
   public GameEvent pollInput(int keys, int pressed, int time)
   {
      // Back to the menu.
      if (0 != (pressed & 0x400))
      {
         // Type 4 returns to the menu. It is checked first, so it works even while the game is
         // paused.
         status.type = 4;
         return status;
      }
      
      // While paused only resuming is possible.
      if (paused)
      {
         // 0x10, 0x20 and 0x200 resume the game; 0x200 is also the key that pauses it.
         if (0 != ((pressed & (0x10 | 0x20 | 0x200))))
         {
            paused = false;
            app.resumeGame();
         }
         return status;
      }

      if (0 != (pressed & 0x200))
      {
         paused = true;
         app.pauseGame();
         return status;
      }

      // Count the seconds once the intro is over.
      if (!introActive)
      {
         // seconds is taken straight from the time argument. It therefore counts from wherever the
         // caller's clock starts, and lastTime is reset to 0 when the intro ends.
         int currentSeconds = time / 1000;
         if (currentSeconds != seconds)
         {
            seconds = currentSeconds;
         }
      }
      
      int delta = time - lastTime;
      lastTime = time;
      // dt is the frame time in fixed point, where 100 ms equals 0x10000. For example, a 50 ms
      // frame gives (50 << 16) / 100 = 0x8000. All speeds, timers and countdowns below are scaled
      // by it.
      int dt = (delta << 16) / 100;
      
      final int initialX = posX;
      final int initialY = height;
      final int initialZ = posZ;
      
      // The movement step is dt rounded down to a multiple of 256. The low byte is dropped so the
      // fixed point multiply with the sine table works on the same precision as the other
      // products. For example, dt 0x8123 becomes 0x8100.
      int step = (dt >> 8) * 256;
      
      // Switch to the next camera phase.
      if (0 != (pressed & 0x40))
      {
         // The camera phase cycles through the four table entries, and all four tables must keep
         // the same length.
         phase++;
         if (phase >= angleTable.length)
            phase = 0;
      }

      boolean runUpdates = true;
      
      // After completing the level the countdown runs before the event is
      // reported.
      if (levelDone)
      {
         timer -= dt;
         if (timer < 0)
         {
            status.text = "Level completed";
            status.type = 3;
            status.extra = gemCount;
            return status;
         }
         
         runUpdates = false;
      }

      // After rusting the player spins until the countdown has run out.
      if (rusted)
      {
         spin += dt << 4;
         timer -= dt;
         if (timer < 0)
         {
            status.text = "You've been rusted";
            status.type = 2;
            status.param = 0;
            return status;
         }
         
         runUpdates = false;
      }
      
      // Intro camera movement.
      if (introActive)
      {
         if (0 != (pressed & 0x70))
         {
            // Skip the intro.
            camX = posX;
            camHeight = height;
            camZ = posZ;
            heading = angle;
            introActive = false;
         } else if (turning)
         {
            // Close in and turn around the level.
            camDistance -= dt;
            // The intro camera closes in by dt per step, down to half its starting distance.
            if (camDistance <= minDistance)
            {
               camDistance = minDistance;
            }
            
            // A full turn is 0x100 << 16. The intro turns at twice dt, so at 100 ms per step it
            // completes a turn in 128 steps, and the heading is then wrapped to one turn.
            introTurn += dt << 1;
            heading = angle + introTurn;
            if (introTurn >= (0x100 << 16))
            {
               turning = false;
               heading &= 0xFF0000;
            }
         } else 
         {
            // Move towards the player and the regular camera distance.
            int targetDistance = distanceTable[phase] << 16;
            // Each step moves the camera distance and position a quarter of the way to their
            // targets. The intro ends once the distance is within 1024 of the phase distance.
            camDistance = ((camDistance * 3) + targetDistance) >> 2;
            camX = ((camX * 3) + posX) >> 2;
            camZ = ((camZ * 3) + posZ) >> 2;
            
            int distance = camDistance - targetDistance;
            if (distance < 0)
            {
               distance = -distance;
            }
            if (distance < 1024)
            {
               introActive = false;
               app.resetClock();
               lastTime = 0;
            }
         }
         
         if (!introActive)
         {
            app.resetClock();
            lastTime = 0;
         }
         
         runUpdates = false;
      }
      
      int groundOffset = (standingOn == null) ? 0 : standingOn.getYOffset();
      boolean landingTick = false;
      
      if (runUpdates)
      {
         // While in the air the last movement keys stay held.
         if (airborne)
         {
            // While airborne, the forward and back keys stay latched. Pressing 0x10
            // while moving vertically releases the latch and takes the current angle for movement.
            if (0 == (keys & (1 | 2)))
            {
               if (0 == (pressed & 0x10) || verticalSpeed == 0)
               {
                  keys |= latchedKeys;
               } else
               {
                  lastAngle = angle;
               }
            } else 
            {
               lastAngle = angle;
            }
            
            latchedKeys = keys & (1 | 2);
         } else 
         {
            lastAngle = angle;
         }
         
         // Turning.
         if (0 != (keys & 4))
         {
            // Turning speed is 6 * dt per step.
            angle -= (dt << 2) + (dt << 1);
         }
         if (0 != (keys & 8))
         {
            angle += (dt << 2) + (dt << 1);
         }
         
         // Moving forwards and backwards.
         if (0 != (keys & 1))
         {
            if (crouching)
            {
               // The jump impulse only applies when resting exactly on the surface. landingTick
               // then skips gravity for this step so the impulse is not reduced.
               if (height == groundOffset)
               {
                  verticalSpeed = -0x8000;
                  playSound(SOUND_FLING);
                  landingTick = true;
               }
               crouching = false;
            }
            
            posX += FixedMath.multiplyFixed(step, SinTable.sin(lastAngle));
            posZ += FixedMath.multiplyFixed(step, SinTable.cos(lastAngle));
            
            roll -= (step << 4);
            roll &= 0xFFFFFF;
         }
         if (0 != (keys & 2))
         {
            if (crouching)
            {
               if (height == groundOffset)
               {
                  verticalSpeed = -0x8000;
                  playSound(SOUND_FLING);
                  landingTick = true;
               }
               crouching = false;
            }
            
            posX -= FixedMath.multiplyFixed(step, SinTable.sin(lastAngle));
            posZ -= FixedMath.multiplyFixed(step, SinTable.cos(lastAngle));

            roll += (step << 4);
            roll &= 0xFFFFFF;
         }
         
         // Keep the player inside the level.
         if (posX >= maxX)
         {
            // maxX is exclusive, so the position is clamped to one unit below it. This keeps posX
            // >> 18 a valid column.
            posX = maxX - 1;
         } else if (posX < minX)
         {
            posX = minX;
         }
         if (posZ >= maxZ)
         {
            posZ = maxZ - 1;
         } else if (posZ < minZ)
         {
            posZ = minZ;
         }
      }
      
      // Heights grow downward, so a value greater than groundOffset is below the surface. It is
      // snapped up to the surface.
      if (height > groundOffset)
      {
         height = groundOffset;
      }
      
      // Jump key toggles the jumping state.
      if (0 != (pressed & 0x30) && runUpdates)
      {
         if (crouching)
         {
            if (height == groundOffset)
            {
               verticalSpeed = -0x8000;
               playSound(SOUND_FLING);
            }
            crouching = false;
         } else
         {
            crouching = true;
         }
      } else if (!landingTick)
      {
         // Gravity.
         verticalSpeed += 0x20 * (dt >> 8);
         if (verticalSpeed > 0x18000)
         {
            verticalSpeed = 0x18000;
         }
      }
         
      // Both factors are reduced by 8 bits so their product stays in fixed point without
      // overflowing. For example, speed -0x8000 with dt 0x10000 moves the height by -0x80 * 0x100,
      // which is -0x8000.
      height += (verticalSpeed >> 8) * (dt >> 8);
      if (height > groundOffset)
      {
         height = groundOffset;
         
         // Landing on this object flings the player up again.
         if (Ladder.ladderType.isInstance(standingOn))
         {
            verticalSpeed = -0x14000;
            playSound(SOUND_FLING);
         } else 
         {
            verticalSpeed = 0;
         }
      }

      // Collision handling after the player has moved.
      if (initialX != posX || initialZ != posZ)
      {
         final int cellX = posX >> 18;
         final int cellZ = posZ >> 18;
         
         // Find which cell edges the player overlaps.
         int overStep = 0;
         int flags = 0;

         if ((((posZ + 0x10000) >> 18) != cellZ))
         {
            overStep |= 1;
            flags++;
         }
         if ((((posZ - 0x10000) >> 18) != cellZ))
         {
            overStep |= 2;
            flags++;
         }
         if ((((posX + 0x10000) >> 18) != cellX))
         {
            overStep |= 4;
            flags++;
         }
         if ((((posX - 0x10000) >> 18) != cellX))
         {
            overStep |= 8;
            flags++;
         }
         
         if (flags > 0)
         {
            boolean collisionZ = true;
            if (0 != (overStep & 3))
            {
               if (0 != (overStep & 1))
               {
                  collisionZ = collideAt(cellX, cellZ + 1, height, initialX, initialZ, true);
               } else
               {
                  collisionZ = collideAt(cellX, cellZ - 1, height, initialX, initialZ, true);
               }
            }
            
            boolean collisionX = true;
            if (0 != (overStep & 12))
            {
               if (0 != (overStep & 4))
               {
                  collisionX = collideAt(cellX + 1, cellZ, height, initialX, initialZ, true);
               } else
               {
                  collisionX = collideAt(cellX - 1, cellZ, height, initialX, initialZ, true);
               }
            }
            
            // With two edges overlapped the diagonal cell is checked too.
            boolean collisionCorner = true;
            // The diagonal cell is checked only when exactly one Z edge and one X edge are crossed
            // and both side cells are open. Otherwise the player could slip past a corner.
            if (flags == 2 && collisionZ && collisionX)
            {
               switch (overStep)
               {
                  case 5:
                  {
                     collisionCorner = collideAt(cellX+1, cellZ + 1, height, initialX, initialZ, true);
                     break;
                  }
                     
                  case 6:
                  {
                     collisionCorner = collideAt(cellX+1, cellZ - 1, height, initialX, initialZ, true);
                     break;
                  }

                  case 9:
                  {
                     collisionCorner = collideAt(cellX-1, cellZ + 1, height, initialX, initialZ, true);
                     break;
                  }
                     
                  case 10:
                  {
                     collisionCorner = collideAt(cellX-1, cellZ - 1, height, initialX, initialZ, true);
                     break;
                  }

                  default:
                     break;
               }
            }
            
            if (!collisionCorner)
            {
               // Push the player out along the axis with the smaller overlap.
               int hz = 0, hx = 0;
               if (0 != (overStep & 1))
               {
                  hz = posZ + (1 << 16) - ((cellZ + 1) << 18);
               }
               
               if (0 != (overStep & 2))
               {
                  hz = -(posZ - (1 << 16) - (cellZ << 18));
               }
               
               if (0 != (overStep & 4))
               {
                  hx = posX + (1 << 16) - ((cellX + 1) << 18);
               }
               
               if (0 != (overStep & 8))
               {
                  hx = -(posX - (1 << 16) - (cellX << 18));
               }
               
               if (hz < hx)
               {
                  // posX & 0xFFFC0000 and posZ & 0xFFFC0000 give the start of the cell. Adding 3
                  // << 16 or 1 << 16 puts the player 0x10000 away from the edge that was crossed,
                  // which is exactly touching it.
                  posZ = (0 != (overStep & 1)) ? ((posZ & 0xFFFC0000) + (3 << 16)) : ((posZ & 0xFFFC0000) + (1 << 16));
               } else
               {
                  posX = (0 != (overStep & 4)) ? ((posX & 0xFFFC0000) + (3 << 16)) : ((posX & 0xFFFC0000) + (1 << 16));
               }
            } else 
            {
               if (!collisionZ)
               {
                  posZ = (0 != (overStep & 1)) ? ((posZ & 0xFFFC0000) + (3 << 16)) : ((posZ & 0xFFFC0000) + (1 << 16));
               }
               if (!collisionX)
               {
                  posX = (0 != (overStep & 4)) ? ((posX & 0xFFFC0000) + (3 << 16)) : ((posX & 0xFFFC0000) + (1 << 16));
               }
            }
         }
         
         // Find the object to stand on. If the new position is blocked the
         // movement along one or both axes is undone.
         int sx = posX >> 18;
         int sz = posZ >> 18;
         // If the full move is blocked, moving along Z only is tried next, then X only, and
         // finally the player returns to the starting position. Each try may trigger effects,
         // since setHit is true.
         Mesh under = findObjectAt(posX, height, posZ, initialX, initialZ, true);
         if (under == null)
         {
            under = findObjectAt(initialX, height, posZ, initialX, initialZ, true);
            if (under == null)
            {
               under = findObjectAt(posX, height, initialZ, initialX, initialZ, true);
               if (under == null)
               {
                  posX = initialX; posZ = initialZ;
               } else 
               {
                  posZ = initialZ;
               }
            } else
            {
               posX = initialX;
            }
         }
         
         // The previous object is told the player has left it before standingOn changes.
         if (standingOn != null && standingOn != under)
         {
            standingOn.release();
         }
         
         standingOn = under;
         boolean onLedge = standingOn instanceof Ledge;
         // Being above the surface, or on a ledge, counts as airborne. The movement direction and
         // keys are latched only on the first such step.
         if (height < groundOffset || onLedge)
         {
            if (!airborne)
            {
               lastAngle = angle;
               airborne = true;
               latchedKeys = keys & (1 | 2);
            } 
         } else 
         {
            airborne = false;
         }
      }
      
      // The camera follows the player.
      if (!introActive)
      {
         camDistance = distanceTable[phase] << 16;
         // The heading and camera height move a quarter of the way toward the player each step.
         heading = ((heading + heading + heading + angle) >> 2);
         camHeight = ((camHeight + camHeight + camHeight + height) >> 2);
         camX = posX;
         camZ = posZ;
      }

      overlayLayer.update(time, dt);
      
      // Update every object on the map.
      int rows = getRows();
      for (int k = 0; k < rows; k++)
      {
         int cols[] = cells[k];
         int columns = getColumns();
         for (int j = 0; j < columns; j++)
         {
            int data = cols[j];
            int index = data & 0xFFFF;
            int entries = data >> 16;
            for (int i = 0; i < entries; i++)
            {
               Mesh object = objects[i + index];
               object.update(time, dt);
            }
         }
      }
         
      for (int i = 0, mx = pickups.length; i < mx; i++)
      {
         Pickup pickup = pickups[i];
         if (pickup != null)
         {
            pickup.update(time, dt);
         }
      }
      
      if (switches != null)
      {
         for (int i = 0, mx = switches.length; i < mx; i++)
         {
            Switch key = switches[i];
            if (key != null)
            {
               key.update(time, dt);
            }
         }
      }
         
      for (int i = 0, mx = blocks.length; i < mx; i++)
      {
         Block block = blocks[i];
         block.update(time, dt, this);
      }
      
      if (gemCount >= gemTarget)
      {
         boss.update(time, dt);
      }
      
      // Check for pickups, death and the level exit.
      if (!(rusted | levelDone))
      {
         // Pickups are checked only when the position changed. Death and the exit are checked
         // every step until one of them ends the level.
         if (initialX != posX || initialY != height || initialZ != posZ)
         {
            collectPickups(posX, height, posZ);
         }
         
         if (isDeadly(posX, height, posZ))
         {
            // Rusting sets a countdown of 0x280000. Since dt is 0x10000 per 100 ms, this gives 40
            // steps of 100 ms, about 4 seconds of spinning before the "rusted" event is returned.
            rusted = true;
            status.param = seconds;
            timer = 0x280000;
            playSound(SOUND_RUSTED);
         } else if (isFinished())
         {
            levelDone = true;
            status.param = (seconds > 599) ? 599 : seconds;
            // The completion countdown of 0x1E0000 is 30 steps of 100 ms, about 3 seconds before
            // "Level completed" is reported. The reported time is capped at 599 seconds, which is
            // 9:59, the most the status bar can show.
            timer = 0x1E0000;
            playSound(SOUND_DONE);
         }
            
      }
      
      return status;
   }

   /**
    * Passes the camera heading and mode to the camera.
    * @param camera
    */
   public void showHud(Camera camera)
   {
      // This scales the heading so that one full turn, 0x100 << 16, maps to 0..0x3FF, which is
      // then masked to 9 bits for the camera.
      Camera.heading = (heading >> 14) & 0x1FF;
      Camera.mode = modeTable[phase];
   }

   /**
    * Sets up the camera and player matrices and renders the level.
    * @param camera
    */
   public void detachHud(Camera camera)
   {
      // Camera heading.
      int cosHeading = SinTable.cos(-heading);
      int sinHeading = SinTable.sin(-heading);
      // The sine and cosine are reduced by 8 bits before the products below, so each product is
      // back in 16.16 fixed point. For example, 0x10000 * 0x10000 becomes 0x100 * 0x100, which is
      // 0x10000.
      int ch = cosHeading >> 8;
      int sh = sinHeading >> 8;

      // Camera pitch for the current phase.
      int pitch = angleTable[phase];
      int cosPitch = SinTable.cos(pitch);
      int sinPitch = SinTable.sin(pitch);
      int cp = cosPitch >> 8;
      int sp = sinPitch >> 8;
      
      // Camera position relative to the point it looks at.
      int ox = (-camX + (SinTable.sin(heading) >> 8) * (camDistance >> 8)) >> 8;
      int oy = (heightTable[phase] - camHeight) >> 8;
      int oz = (-camZ + (SinTable.cos(heading) >> 8) * (camDistance >> 8)) >> 8;
      
      frameMatrix.m00 = cosHeading;
      frameMatrix.m10 = 0;
      frameMatrix.m20 = sinHeading;
      frameMatrix.m01 = sh * sp;
      frameMatrix.m11 = cosPitch; 
      frameMatrix.m21 = -(sp * ch); 
      frameMatrix.m02 = -(sh * cp); 
      frameMatrix.m12 = sinPitch;
      frameMatrix.m22 = ch * cp;
      frameMatrix.tx = (ox * ch) + (oz * sh);
      int depth = ((oz * ch) - (ox * sh)) >> 8;
      frameMatrix.ty = (oy * cp) - (sp * depth);
      frameMatrix.tz = (oy * sp) + (cp * depth);
      
      // Facing of the player model.
      int cosSpin = SinTable.cos(spin + angle);
      int sinSpin = SinTable.sin(spin + angle);
      
      // Rolling of the player model.
      int cosRoll = SinTable.cos(roll);
      int sinRoll = SinTable.sin(roll);
      
      FixedMatrix local = bodyLayer.transform;
      local.m00 = cosSpin;
      local.m10 = (sinSpin >> 8) * (sinRoll >> 8);
      local.m01 = (sinSpin >> 8) * (cosRoll >> 8); 
      local.m02 = 0; 
      local.m20 = cosRoll; 
      local.m12 = -sinRoll; 
      local.m21 = -sinSpin; 
      local.m22 = (cosSpin >> 8) * (sinRoll >> 8);
      local.m11 = (cosSpin >> 8) * (cosRoll >> 8);
      local.tx = posX;
      // 37837 is the fixed offset that raises the body model above the player's height.
      local.ty = height - 37837;
      local.tz = posZ;
      
      local = overlayLayer.transform;
      local.m00 = cosSpin;
      local.m10 = 0;
      local.m01 = sinSpin; 
      local.m02 = 0; 
      local.m20 = 0x10000; 
      local.m12 = 0; 
      local.m21 = -sinSpin; 
      local.m22 = 0;
      local.m11 = cosSpin;
      local.tx = posX;
      // The overlay is raised less (0x4000) while crouching than otherwise (0x10000).
      local.ty = height -  ((crouching) ? 0x4000 : 0x10000);
      local.tz = posZ;
      
      // The body is not drawn while crouching.
      if (!crouching)
      {
         bodyLayer.render(frameMatrix, camera);
      }
      overlayLayer.render(frameMatrix, camera);
      
      // The player models are drawn before the scene, through the same view matrix.
      renderScene(frameMatrix, camera);
   }

   /**
    * Pauses the game when the level is entered.
    */
   public void onEnter()
   {
      paused = true;
      app.pauseGame();   
   }
   
   /**
    * Stops listening to the shared sound players and requests a garbage collection.
    */
   public void dispose()
   {
      for (int i = 0; i < players.length; i++)
      {
         if (players[i] != null)
         {
            players[i].removePlayerListener(this);
         }
      }
      // System.gc only requests a collection.
      System.gc();
   }
   
   /**
    * Returns the view shown after the level.
    * @return main menu view
    */
   public View getMap()
   {
      return new MainMenuScreen(app);
   }
}
