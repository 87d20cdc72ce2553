/*
 * A live wallpaper that moves randomly chosen bitmaps down or up over a background image and lets
 * the user tap them; each hit spawns a short-lived text or image pop and adds to a count of
 * consecutive hits. The service only creates LwpEngine instances and offers helpers that look up
 * resources by name. The engine reads settings in its constructor, builds its items once
 * onSurfaceChanged supplies the canvas size, and then runs itself through drawFrame, which calls
 * update then draw and reposts itself on a Handler every 10 ms while visible. onTouchEvent marks
 * items as dying and sets the streak fields; update reads those fields when it turns each
 * non-alive item into a pop and recycles it.
 */
package JalleZo.svpmaikopunchlwp;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;

public class SBLiveWallpaper extends WallpaperService {

    /**
     * Name of the private preferences file that the engine reads its speed and counter settings
     * from.
     */
    public static final String SHARED_PREFS_NAME = "LiveWallpaperPrefs";

    //Ritorna il valore di una qualsiasi risorsa di tipo Stringa
    public String getStringResource(String stringName){
	    // getIdentifier resolves the name at run time; a name with no matching string resource
	    // gives id 0, which getString rejects with Resources.NotFoundException.
	    return this.getResources().getString(this.getResources().getIdentifier(stringName, "string", this.getPackageName()));
    }
	
	@Override
	public void onCreate() {
		super.onCreate();

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}


	@Override
	public Engine onCreateEngine(){
		return new LwpEngine();
	}
    
    //Ritorna il valore di una qualsiasi risorsa di tipo Integer
    public int getIntegerResource(String id){
		// Uses the same name lookup as getStringResource, here against integer resources.
		return this.getResources().getInteger(this.getResources().getIdentifier(id, "integer", this.getPackageName()));
	}
    
    //Ritorna il valore di una qualsiasi risorsa di tipo Color
    public int getColorResource(String id){
        return this.getResources().getColor(this.getResources().getIdentifier(id, "color", this.getPackageName()));
    }
	
    //Ritorna il contenuto di una stringArray
    public String[] getStringArrayResource(String id){
		// Both array helpers search the "array" type, so one resource name could be read as
		// strings here or as ints below.
		return this.getResources().getStringArray(this.getResources().getIdentifier(id, "array", this.getPackageName()));
	}
	
    //Ritorna il contenuto di una IntArray
    public int[] getIntegerArrayResource(String id){
		return this.getResources().getIntArray(this.getResources().getIdentifier(id, "array", this.getPackageName()));
	}

	public static int randomInt(int min, int max){
		// Math.random() is in [0,1), so the product truncates to 0..max-min and both ends are
		// inclusive; for example, randomInt(3, 5) returns 3, 4 or 5.
		return (int) (Math.random() * ((max - min) + 1)) + min;
	}


	/*
	dato item_prefix ottiene un array contenente item_x ... item_y, a condizione che un valore con key item_count esista.
	*/
	public Bitmap[] getBitmapsArray(String prefixString, String countString){

		Bitmap[] bitmaps;

		// The prefix is itself a string resource, so with a value "ball" and a count of 3 the loop
		// loads drawables ball1, ball2 and ball3, numbered from 1.
		String prefixName = getStringResource(prefixString);
		int count 		  = getIntegerResource(countString);

		bitmaps = new Bitmap[count];

		for(int i=0; i<count; i++)
			bitmaps[i] = BitmapFactory.decodeResource(getResources(), getResources().getIdentifier(prefixName + (i + 1), "drawable", getPackageName()));	

		return bitmaps;
	}


    class LwpEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
		   	
		/**
		 * 1000 / FPS gives 10 ms, used both as the repost delay and as the time step passed to
		 * each update.
		 */
		final static int FPS = 100;//frame rate al secondo
		
	    private SharedPreferences mPrefs;
        
        private Resources mResources;
        
        private DisplayMetrics mDisplayMetrics;
	    
	    private int mCanvasWidth;    //Width del canvas
	    private int mCanvasHeight;   //Height del canvas

        private Bitmap mBackground;
	    
	    /**
	     * Horizontal pixel offset from home-screen scrolling; draw shifts the background by this
	     * amount.
	     */
	    private int mPixelsX_offset;	//offset in px da sinistra
        
        /**
         * Sized in the constructor but left null until initItems fills it in onSurfaceChanged.
         */
        Item[] mItems;
        private Bitmap[] mItemBitmaps;
	    
	    private final Handler mHandler = new Handler();
	    private final Runnable mDrawLWP = new Runnable(){
	    	public void run() { drawFrame(); }
	    };
	    
	    private boolean mVisible;
        
        /**
         * Counts hits in a row; a touch that hits nothing resets it to 0.
         */
        private int mStreakCounter;
        private boolean mShowStreakCounter;
        private int mShowStreakEvery;
        /**
         * Set by onTouchEvent on every Nth hit and cleared by update once it has spawned the
         * streak pop.
         */
        private boolean isStreak;
        private boolean mIsDemo;
        private boolean mDisableInteraction;
        
        private float mTouchX = -1;
        private float mTouchY = -1;
        
        private String[] mPopText; 
	    /**
	     * Compared with "image", "text", "both" and "none" in update.
	     */
	    private String mPopStyle;
	    private Bitmap[] mPopImages;
        private ArrayList<Pop_Item> mPopItems = new ArrayList<Pop_Item>();
        
        //valore di velocità selezionato: con "none" gli item non vengono disegnati
        private String mSelectedSpeedValue;
        /**
         * "down" or "up"; it sets the spawn edge, the sign of the speed and which edge recycles an
         * item.
         */
        private String mDirection = "down";
        private static final int SPEED_VARIANCE = 18; // il valore del risultato deve essere +- di SPEED_VARIANCE dal valore base settato
        private int[] mSpeedValues;
        private float[] mCalculatedSpeeds;
	    
	    private Paint mPaint_PopText;
	    private Paint mPaint_StreakCounter;
	    private Paint mPaint_StreakPop;
        
	    LwpEngine() {
	    	
	    	mItems = new Item[getIntegerResource("num_of_items")];
	    	
            //shared preferences
		    mPrefs = SBLiveWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
		    mPrefs.registerOnSharedPreferenceChangeListener(this);
		    onSharedPreferenceChanged(mPrefs, null);
		    
		    //Risorse e metrica di schermo
		    mResources = getResources();
		    mDisplayMetrics = mResources.getDisplayMetrics();
	        
	        //Immagine background
	        mBackground = BitmapFactory.decodeResource(mResources, R.drawable.wallpaper);
		    
		    mItemBitmaps   = getBitmapsArray("item_prefix", "item_count");
		    mPopImages     = getBitmapsArray("pop_image_prefix", "pop_image_count");
		    
		    mPopText 	    = getStringArrayResource("pop_text");
		    mPopStyle 	    = getStringResource("pop_style");
		    mShowStreakEvery= getIntegerResource("show_streak_every");
		    mIsDemo         = getStringResource("isDemo").equals("true");
		    mDisableInteraction = getStringResource("disableInteraction").equals("true");
		    mDirection 		= getStringResource("direction");
		    	
	        // mCanvasHeight is still 0 here, so speeds that depend on it are only meaningful after
	        // onSurfaceChanged. "none" has no array of its own: its hidden items keep the slow one.
	        mSpeedValues    = getIntegerArrayResource(mSelectedSpeedValue.equals("none") ? "slow" : mSelectedSpeedValue);
	        
	        initPaintObjects();
	    }
	    
	    /**
	     * The key is ignored: every change rereads all settings. Demo mode forces the "slow" array
	     * and never shows the counter.
	     */
	    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

            mShowStreakCounter = false;
            mIsDemo = getStringResource("isDemo").equals("true");

            if(mIsDemo){
            	mSelectedSpeedValue = "slow";
	            mSpeedValues = getIntegerArrayResource(mSelectedSpeedValue);
	            mCalculatedSpeeds = calcSpeed(mSpeedValues);
            }
            else{
	        	mSelectedSpeedValue = sharedPreferences.getString("speed_settings", "slow");

                // Under "none" the previous speed arrays are kept, and draw skips the items.
                if(!mSelectedSpeedValue.equals("none")){
		            mSpeedValues = getIntegerArrayResource(mSelectedSpeedValue);
		            mCalculatedSpeeds = calcSpeed(mSpeedValues);
		        }

            		
				if(sharedPreferences.getString("counter_settings", "hide").equals("show"))
					mShowStreakCounter = true;	
            }
            

	    }
	    	    
	    @Override
	    public void onCreate(SurfaceHolder holder) {
	        super.onCreate(holder);
	        

	        setTouchEventsEnabled(true);

            mIsDemo = getStringResource("isDemo").equals("true");

            // readAgain is true for demo, so its defaults are applied every time; otherwise they
            // are applied only if defaults were never set before.
            if(mIsDemo)
            	PreferenceManager.setDefaultValues(getBaseContext(), SHARED_PREFS_NAME, MODE_PRIVATE, R.xml.lwp_settings_demo, true);
            else
				PreferenceManager.setDefaultValues(getBaseContext(), SHARED_PREFS_NAME, MODE_PRIVATE, R.xml.lwp_settings, false);



            
	    }
	    
	    @Override
	    public void onDestroy() {
	        super.onDestroy();
	        // Stops any pending frame so the Handler does not call drawFrame on a destroyed
	        // engine.
	        mHandler.removeCallbacks(mDrawLWP);
	        mPrefs.unregisterOnSharedPreferenceChangeListener(this);
	    }
	    
	    @Override
	    public void onVisibilityChanged(boolean visible) {
	        mVisible = visible;
	        // Drawing at once also restarts the frame loop, since drawFrame reposts itself only
	        // while mVisible is true.
	        if (visible) 
	            drawFrame();
	        else 
	            mHandler.removeCallbacks(mDrawLWP);
	    }

	    
	    @Override
	    public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	        super.onSurfaceChanged(holder, format, width, height);
	        
	        //superfice principale
            mCanvasWidth = width;
            mCanvasHeight = height;

	        //Ricalcolo le velocità e popolo l'array degli item
	        if(!mSelectedSpeedValue.equals("none")){
		        	// Recomputed now that mCanvasHeight is known, because speeds scale with the
		        	// canvas height.
		        	mSpeedValues = getIntegerArrayResource(mSelectedSpeedValue);
		        	mCalculatedSpeeds = calcSpeed(mSpeedValues);
		        }

	        // Must come after the size update, because getRandomPosition and getRandomSpeed read
	        // mCanvasWidth and mCanvasHeight.
	        initItems();   
	        drawFrame();
	    }
	    
	    @Override
	    public void onSurfaceCreated(SurfaceHolder holder) {
	        super.onSurfaceCreated(holder);
	    }
	    
	    @Override
	    public void onSurfaceDestroyed(SurfaceHolder holder) {
	        super.onSurfaceDestroyed(holder);
	        mVisible = false;
	        mHandler.removeCallbacks(mDrawLWP);
	    }
	    
	    @Override
	    public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
	    	mPixelsX_offset = xPixelOffset;
	    	
	        drawFrame();
	    }

	    @Override
	    public void onTouchEvent(MotionEvent event) {


	        if(!mDisableInteraction){
		    
		        mTouchX = event.getX();
		        mTouchY = event.getY();

		       
		        if (event.getAction() == MotionEvent.ACTION_DOWN) {
		            boolean touched = false;

		            // Only the first ALIVE item whose bounding box contains the touch is hit;
		            // break stops a single tap from killing overlapping items.
		            for (Item item : mItems) {
		                PointF pos = item.getPos();
		                
		                if (mTouchX >= pos.x 
		                 && mTouchX <= pos.x + item.getWidth() 
		                 && mTouchY >= pos.y 
		                 && mTouchY <= pos.y + item.getHeight() 
		                 && item.getState() == State.ALIVE ) {
		                	item.setDyingState();
		                    touched = true;
		                    break;
		                }
		            }

		            if(touched){
		            	mStreakCounter++;
		            	// A value of 0 turns streak pops off and avoids a modulo by zero. With 5,
		            	// the 5th, 10th, 15th hits in a row set isStreak.
		            	if(mShowStreakEvery == 0)
		            		isStreak = false;
		            	else
		            		isStreak = (mStreakCounter % mShowStreakEvery) == 0;
		            }
		            else
		            	mStreakCounter = 0;
		        }
		        
	        }
	        // Called whether or not interaction is disabled, so the base Engine still gets every
	        // event.
	        super.onTouchEvent(event);
	    }
	    
	    void drawFrame() {
	        final SurfaceHolder holder = getSurfaceHolder();
	        Canvas c = null;
	        try {
	            c = holder.lockCanvas();
	            if (c != null) {
		            update();
	                draw(c);
	            }
	        } finally {
	            // Unlocking in finally releases the surface even if update or draw throws.
	            if (c != null) 
	            	holder.unlockCanvasAndPost(c);
	        }
	        
	        // Removing first keeps only one frame scheduled, because onOffsetsChanged,
	        // onVisibilityChanged and onSurfaceChanged also call drawFrame directly.
	        mHandler.removeCallbacks(mDrawLWP);
	        
	        if (mVisible)
	            mHandler.postDelayed(mDrawLWP, 1000 / FPS);
	    }
	    
	    //Aggiorna lo stato di tutte le entity, sia item ke pop
	    void update() {        
	        PointF pos = null, popPos = null;
	        Bitmap randomBitmap = null;
	        String popText = "";
	        
            // Items that are not alive are turned into a pop and recycled before they move this
            // frame.
            for (Item item : mItems){
            	if(!item.isAlive()){
                	if(mPopStyle.equals("image") || mPopStyle.equals("both")){
		                randomBitmap = getRandomBitmap(mPopImages);
		                popPos = calcSpawnPosition(item, randomBitmap);
                	}
                	
                	if(mPopStyle.equals("text") || mPopStyle.equals("both"))
		                popText = getRandomText();

    
		            // A streak pop takes priority over the normal pop style. It uses the streak
		            // count as its text and 600 as its third argument, against 300 or 350 for
		            // ordinary pops.
		            if(isStreak){
   						mPopItems.add(new Pop_Item("+" + mStreakCounter, calcSpawnPosition(item, "+" + mStreakCounter, mPaint_StreakPop), 600, mPaint_StreakPop));
		            	isStreak = false;
		            }
		            else if(!mPopStyle.equals("none")){
		            	if(mPopStyle.equals("text"))
		            		mPopItems.add(new Pop_Item(popText, calcSpawnPosition(item, popText, mPaint_PopText), 300, mPaint_PopText));
		            	else if(mPopStyle.equals("image"))
		            		mPopItems.add(new Pop_Item(randomBitmap, popPos, 350));
		            	else if(mPopStyle.equals("both")){
		            		// With "both", each kill picks text or image with equal odds.
		            		if(Math.random() < .5)
		            			mPopItems.add(new Pop_Item(popText, calcSpawnPosition(item, popText, mPaint_PopText), 300, mPaint_PopText));
		            		else
		            			mPopItems.add(new Pop_Item(randomBitmap, popPos, 350));

		            	}
		            }

					resetItem(item);
                }
            	
                item.update(1000 / FPS);

                pos = item.getPos();

                // Items are recycled once they have fully left the screen in their direction of
                // travel: below the bottom edge for "down", or a full bitmap height above the top
                // for "up".
                if(pos.y > mCanvasHeight && mDirection.equals("down")){
                    resetItem(item);
                }
                else if((pos.y < 0 - item.getHeight()) && mDirection.equals("up")){
                    resetItem(item);
                }
            }

            for(Pop_Item item : mPopItems){
                item.update(1000 / FPS);
            }


	        // The index advances only when nothing is removed, because remove(i) shifts the next
	        // element into slot i; a separate indexed loop avoids changing the list inside the
	        // for-each above.
	        for(int i =0; i < mPopItems.size();){
	        	if(!mPopItems.get(i).isAlive())
	        		mPopItems.remove(i);
	        	else
	        		i++;
	        }   
	   
	    }
	    
	    //Disegna tutte le entity sul canvas
	    void draw(Canvas canvas) {  
	        // Drawn first so that the counter, items and pops appear on top of it.
	        canvas.drawBitmap(mBackground, mPixelsX_offset, 0, null);
	        
            if(mShowStreakCounter){
            	
            	float counterXCoordinate = mPaint_StreakCounter.measureText("" + mStreakCounter);

                // Centred horizontally by subtracting half the measured text width, at one third
                // of the canvas height.
                canvas.drawText(""+ mStreakCounter, mCanvasWidth / 2 - counterXCoordinate / 2, mCanvasHeight / 3, mPaint_StreakCounter);
            }

            // Items still move in update under "none"; they are only hidden here.
            if(!mSelectedSpeedValue.equals("none")){
	            for (Item item : mItems)
	                item.draw(canvas);
	        }
	         
	        for(Pop_Item item : mPopItems){
	        	item.draw(canvas);
	        }
	    }
	    
	    /*
			Metodi per inizializzare gli item e pop item e aggiornarli
		*/
	    void initItems() {
	    	Bitmap randomBitmap = null;

            for(int i = 0; i < mItems.length; i++){
            	randomBitmap = getRandomBitmap(mItemBitmaps);
            		
	            // Each item gets its own random bitmap, start position and speed from the current
	            // settings.
	            mItems[i] = new Item(getRandomPosition(randomBitmap), getRandomSpeed(), randomBitmap);
            }
	    }
	    
	    void resetItem(Item item) {
	    	Bitmap randomBitmap = getRandomBitmap(mItemBitmaps);

	        item.setPosition(getRandomPosition(randomBitmap));
	        item.setImage(randomBitmap);
	        item.setSpeed(getRandomSpeed());
	        // Brings a dying or off-screen item back as a new ALIVE item instead of allocating a
	        // new one.
	        item.setAliveState();
	    }
	    
	    private Bitmap getRandomBitmap(Bitmap[] bitmaps){
	    	return (bitmaps[randomInt(0, bitmaps.length -1)]) ;
	    }
	    
	    
	    private float getRandomSpeed(){
	    	// Picks one of the base values from the selected speed array at random.
	    	int baseSpeed = mSpeedValues[randomInt(0,  mSpeedValues.length - 1)];
	  
			// Example with base 10 and height 1000: the minimum is 10 - 9 = 1; the maximum is 10 -
			// 9 = 1 or 10 + 18 = 28. A draw of 20 gives 20 / 100 * 1000 / 100 = 2.0, which is
			// negated when the direction is "up".
			return (randomInt(  baseSpeed - SPEED_VARIANCE / 2, 
								baseSpeed + (int) (SPEED_VARIANCE * (Math.random() > .5? -.5 :1))))	//esempio min: 10 - 9 max: 10 - 9 oppure 10 + 18  
									/ (float) 100 * mCanvasHeight / 100				
									* (mDirection.equals("down") ? 1 : - 1);										
        }

        private String getRandomText(){
            return mPopText[randomInt(0, mPopText.length - 1)];
        }
        
        public PointF getRandomPosition(Bitmap btmp){
        	float y = 0;
	
			// The item starts one bitmap height outside the screen edge it enters from, so it
			// slides into view.
			y = mDirection.equals("down") ? -btmp.getHeight() : mCanvasHeight + btmp.getHeight();

        	// x is chosen so that the bitmap fits fully inside the canvas width.
        	return new PointF(randomInt(0, mCanvasWidth - btmp.getWidth()), y);
        }
        
        public float[] calcSpeed(int[] baseSpeeds){
        	// The array holds four entries per item and cycles through the first three base speeds
        	// with i % 3.
        	float speeds[] = new float[getIntegerResource("num_of_items") * 4];
        	
    		for(int i = 0; i < speeds.length; i++){
				// Bases up to SPEED_VARIANCE are used unchanged as the minimum. The int cast
				// truncates -0.5 to 0, so the maximum is the base or base + 18. Example with base
				// 30: randomInt(21, 30) or randomInt(21, 48), then scaled by the canvas height as
				// in getRandomSpeed.
				speeds[i] = (randomInt(	
									baseSpeeds[i % 3] <= SPEED_VARIANCE ? baseSpeeds[i % 3] : baseSpeeds[i % 3] - SPEED_VARIANCE / 2 , 
									baseSpeeds[i % 3] + (SPEED_VARIANCE * (int) ( (Math.random() > .5? -.5 :1) )) 
								)	//esempio min: 30 - 9 max: 30 oppure 30 + 18  
									/ (float) 100 * mCanvasHeight / 100 );

				
        	}
			
        	return speeds;
        }
        
        // calcola posizione iniziale del pop on img
        private PointF calcSpawnPosition(Item item, Bitmap btmp){
            PointF p = item.getPos();
            // Centres the pop over the item, e.g. a 60 px pop on a 100 px item at x = 50 lands at
            // x = 70.
            return  new PointF(p.x + (item.getWidth() - btmp.getWidth()) / 2f , p.y + (item.getHeight() - btmp.getHeight()) / 2f);
        }

        // calcola posizione iniziale del pop on text
        private PointF calcSpawnPosition(Item item, String txt, Paint p){
            Rect r = new Rect(0, 0, 0, 0);
            PointF pos = item.getPos();

            // The text bounds give the measured size used to centre the text over the item in the
            // same way.
            p.getTextBounds(txt, 0, txt.length(), r);

            return  new PointF( pos.x + (item.getWidth() - r.width()) / 2f , pos.y + (item.getHeight() - r.height()) / 2f);
        }
        
        public void initPaintObjects(){


            mPaint_PopText = new Paint();
            mPaint_PopText.setAntiAlias(true);
            mPaint_PopText.setColor(getColorResource("font_color_pop"));
            // Fonts are read from assets as fonts/<name>.ttf, with the name taken from a string
            // resource.
            mPaint_PopText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + getStringResource("font_name_pop") + ".ttf"));
            // Sizes above 20 are reduced by 20 (for example 48 becomes 28), while 20 or less is
            // used as is.
            mPaint_PopText.setTextSize(getIntegerResource("font_size_pop") > 20 ? getIntegerResource("font_size_pop") - 20 : getIntegerResource("font_size_pop"));

            mPaint_StreakCounter = new Paint();
            mPaint_StreakCounter.setAntiAlias(true);
            mPaint_StreakCounter.setColor(getColorResource("font_color_streak"));
            mPaint_StreakCounter.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + getStringResource("font_name_streak") + ".ttf"));
            mPaint_StreakCounter.setTextSize(getIntegerResource("font_size_streak"));

            mPaint_StreakPop = new Paint();
            mPaint_StreakPop.setAntiAlias(true);
            mPaint_StreakPop.setColor(getColorResource("font_color_streakPop"));
            mPaint_StreakPop.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/" + getStringResource("font_name_streakPop") + ".ttf"));
            mPaint_StreakPop.setTextSize(getIntegerResource("font_size_streakPop") > 20 ? getIntegerResource("font_size_streakPop") - 20 : getIntegerResource("font_size_streakPop"));
        }
	    
    }
}
