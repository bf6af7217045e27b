/*
 * Runs a timed round in which items travel along three lanes (left, right and bottom) toward a
 * central figure, and a key press on a lane judges the item nearest its marker. handleKey records
 * which lane was pressed. update then advances elapsed time and the central animation, judges the
 * press in tickEvent, moves and spawns items in updateItems, and calls finish once time passes
 * table value 22. Items live in four parallel arrays of ten slots, and removeItem keeps them
 * compacted. render draws the background, the lane markers and the items from the same arrays and
 * layout. enter must run before update or render because it allocates the arrays and sprite
 * tables, and exit releases them.
 */
import javax.microedition.lcdui.Graphics;

public final class TimeScreen extends Meter
{
    /**
     * layout[1] stays in 0 to 4 and picks which of sprites[0] to sprites[4] is drawn at the
     * center.
     */
    int[] layout = new int[8];
   
    /*
    layout[1]: dantzariaren animazioa
    layout[2]: bidearen luzera
    layout[3]: erdiko puntuaren Y
    layout[4]: zeruertzaren Y
    layout[5]: giltzen tartea erditik
    layout[6]: denbora
    layout[7]: maila
    */
    private int[] itemDistances;//egindako distantzia
    private int[] itemLanes; //kalearen zenbakia (posizioa)
    /**
     * State 0 means the item is still travelling; states 1 to 5 are judged results, drawn with
     * sprites[9] to sprites[13].
     */
    private int[] itemStates; //egoera bereko zenbakia (ondo; gaizki; okerra)
    private int[] itemTimers;//denborenean zer denbora pasata dagoen
    /**
     * Despite its name, this value is added to every travelling item's distance on each update, so
     * it speeds items up for the rest of the round.
     */
    private int bonusPoints;
   
    /* gertaera zenbakia
    1: ezkerreko bidea
    2: eskuineko bidea
    3: beheko bidea
    4-6: 1-3 gertaerak prozesatu ondoren
    */
    private int eventType;
    /**
     * Set to 200 by each key press; once the press is judged it counts down, and at zero eventType
     * clears, ending the lane marker's highlight.
     */
    private int eventTimer =0;
     private int spawnTimer=0;
     /**
      * The score must exceed levelThresholds[layout[1]] for the central animation to step up a
      * level.
      */
     private int[] levelThresholds = {2000,5000,10000,20000,40000,100000};
     Sprite[] decorSprites;
   /**
    * Slots 0 to 4 are the central animations, 6 is a travelling item, 9 to 13 are judged items,
    * and 14 and 15 are sky rows.
    */
   Sprite[] sprites;

    TimeScreen(Glass glass) {
        super(glass);
    }

    final void enter()
    {        
        // Resets all round state, because the same screen object is entered again for each round.
        bonusPoints=0;
        mascot=glass.sprites[0];
      
        phaseTimer = 0;
       
        layout[6]=0;
        score=0;
        eventTimer=0;
        spawnTimer=0;
        phaseTimer=0;
         itemDistances=new int[10];
            itemLanes=new int[10];//kalearen zenbakia (posizioa)
            itemStates=new int[10];//egoera bereko zenbakia (ondo; gaizki; okerra)
            itemTimers=new int[10];//denborenean zer denbora pasata dagoen
            layout[7]=glass.unlockedCount;
       
        decorSprites = new Sprite[11];
        sprites = new Sprite[16];
        decorSprites[1]=glass.sprites[15];
        decorSprites[2]=glass.sprites[16];
        decorSprites[3]=glass.sprites[17];
        decorSprites[6]=glass.sprites[20];
        decorSprites[5]=glass.sprites[19];
        decorSprites[4]=glass.sprites[18];
        decorSprites[0]=glass.sprites[21];
        decorSprites[7]=glass.sprites[22];
        decorSprites[8]=glass.sprites[23];
        decorSprites[9]=glass.sprites[24];
        decorSprites[10]=glass.sprites[25];
        sprites[0]=glass.sprites[26];
        sprites[1]=glass.sprites[27];
        sprites[2]=glass.sprites[28];
        sprites[3]=glass.sprites[29];
        sprites[4]=glass.sprites[30];
         for(int i = 0; i < 5; i++)sprites[i].startAnimation(0,false,true);
        sprites[6]=glass.sprites[31];
        sprites[6].startAnimation(0,false,false);
        sprites[5]=glass.sprites[32];
        sprites[5].startAnimation(0,true,true);
        sprites[15]=glass.sprites[33];
        sprites[15].startAnimation(0,true, true);
        sprites[15].setAnimation(2);
        sprites[14]=glass.sprites[34];
        sprites[14].startAnimation(0,true,true);
        sprites[8]=glass.sprites[35];
        sprites[8].startAnimation(0,true,true);
        sprites[9]=glass.sprites[36];
        sprites[9].startAnimation(0,false,false);
        sprites[10]=glass.sprites[37];
        sprites[10].startAnimation(0,false,false);
         sprites[11]=glass.sprites[38];
        sprites[11].startAnimation(0,false,false);
         sprites[12]=glass.sprites[39];
        sprites[12].startAnimation(0,false,false);
         sprites[13]=glass.sprites[40];
        sprites[13].startAnimation(0,false,false);
        sprites[7]=glass.sprites[41];
        sprites[7].startAnimation(0,true,true);
        // Worked example for a 176 by 208 screen: layout[4] is 83, and with a sprites[6] height of
        // 20, layout[3] is 208 - 250/3 - 10 = 115.
        layout[4] = 2 * Glass.screenHeight / 5;
        layout[3] = Glass.screenHeight - 2 * (Glass.screenHeight - layout[4]) / 3-(sprites[6].getHeight()>>1);
        // With a sprites[0] width of 40, each lane marker sits 30 pixels from the center.
        layout[5]=3*sprites[0].getWidth()/4;
        int sideRoom=(Glass.screenWidth/2-layout[5]);
        final int bottomRoom=(Glass.screenHeight-layout[3]-layout[5]);
        // The lane length is the smaller of the room beside and below the markers; in the example,
        // side room is 88 - 30 = 58 and bottom room is 208 - 115 - 30 = 63, so the length is 58.
        layout[2] = sideRoom<bottomRoom?sideRoom:bottomRoom;
      
     
         if(glass.freshGame) glass.showMessage(ResourceStore.getString(52));
        // State 0 is the running round and state 1 is the result display.
        state=0;
    }
    
    final void exit()
    {
        decorSprites = null;
        sprites = null;
        itemDistances = null;
                itemLanes = null;
                itemStates = null;
                itemTimers = null;
    }
    
    final void update(int timeIncrement,int keyPresses){
        switch(state) {
            
            case 0:
                layout[6]+=timeIncrement;
                sprites[layout[1]].update(timeIncrement);
                // When the central animation ends, the level goes up if the score beats the
                // current threshold and the level is below 4, otherwise it goes down, stopping at
                // 0. For example, level 1 with score 6000 rises to 2 because 6000 > 5000.
                if(sprites[layout[1]].hasEnded()){
                    if(score>levelThresholds[layout[1]]&&layout[1]<4)
                        layout[1]++;
                    else if(layout[1]>0)
                        layout[1]--;
                    else
                        layout[1]=0;
                    sprites[layout[1]].startAnimation(0,false,true);
                   
                }
                
                sprites[8].update(timeIncrement);
                sprites[15].update(timeIncrement);
                sprites[14].update(timeIncrement);
                tickEvent(timeIncrement);
                updateItems(timeIncrement);
                // Items stop spawning 4000 time units before this limit, so the lanes can empty
                // first.
                if(layout[6]>glass.tableValue(22))
                    finish(glass.tableValue(24));
                break;
               case 1:
                updateResult(timeIncrement,glass.tableValue(24));
                break;
                
        }
      }
   
    private void tickEvent(int t){
        // eventType 1 to 3 is a press still waiting to be judged on that lane, and 4 to 6 is the
        // same lane after judging, kept only for the highlight.
        if(eventType == 0) return;
        if(eventType>3){
            eventTimer-=t;
            if(eventTimer<=0)
                eventType=0;
            return;
        }
        
        int index=-1;
        int best=0;
        // Picks the unjudged item that has travelled furthest on the pressed lane. Ties keep the
        // lower slot, and an item at distance 0 is never picked.
        for(int i=0;i<10;i++)
            if(itemLanes[i] == eventType&&itemStates[i]==0&&itemDistances[i]>best) {
                index=i;
                best=itemDistances[i];
            }
        if(index!=-1) {  
            // slot is twice table value 28. With 50 it is 100, which gives these states: above
            // 2100 is 1; above 1900 is 5; above 1800 is 4; above 1700 is 3; anything lower is 2.
            // Only states 4 and 5 earn points.
            int slot=200*glass.tableValue(28)/100;
            int points=0;
            
            if(best>2000+slot){
                itemStates[index]=1;
                mascot.setAnimation(2);
            } else if(best>2000-slot) {
                itemStates[index]=5;
                // The score is 400 minus the distance from 2000. A press at 2100 earns 300, which
                // the score line below then scales by parameter 29 percent.
                points+=(400-Math.abs(itemDistances[index]-2000));
                mascot.setAnimation(1);
            } else if(best>2000-2*slot) {
                itemStates[index]=4;
                points+=(400-Math.abs(itemDistances[index]-2000));
                mascot.setAnimation(1);
            }   else if(best>2000-3*slot) {
                itemStates[index]=3;
                mascot.setAnimation(2);
            } else {
                itemStates[index]=2;
                mascot.setAnimation(2);
            }
            
            score+=points*glass.tableValue(29)/100;
            // The score never goes below zero.
            score=Math.max(0,score);
            
            // Restarting the timer lets the result sprite play from its start and schedules
            // removal 700 units later.
            itemTimers[index]=0;
            int speedUp=0;
             // Each judged press adds a tenth of table value 23 to the per-update speed boost,
             // when that value is positive.
             if((speedUp=glass.tableValue(23))> 0){
                            bonusPoints+=speedUp/10;
                        }
        }
        // This runs even when no item was found, so the lane stays highlighted for the press.
        eventType+=3;
    }
    // Funtzioa, botoiei ematen zaizkien erabilerak.
    final void handleKey(int keyCode){
        
        // Every key first sets the highlight time. Codes 4, 6 and 2 pick lanes 3, 1 and 2, code 10
        // calls fillOnCheat and leaves eventType alone, and any other code clears the press.
        eventTimer=200;
        
        if(keyCode==4) {
            eventType=3;
            return;
        } else if(keyCode==6) {
            eventType=1;
            return;
        } else if(keyCode==2) {
            eventType=2;
            return;
        } else if(keyCode==10) {
            fillOnCheat(keyCode);
        } else {
            eventType=0;
            eventTimer=0;
        }
    }
    
   
    
  // HONA DIE SPRITEAK MARGOTU
    final void render(Graphics g){
        switch(state) {
            
           
            case 0:
                int trackOffset, distanceScale, lx, ly;
                Sprite decorSprite;
                // Fills the whole screen, then draws the band above the horizon, a 4-pixel line,
                // and five 4-pixel rows whose green and blue fall with each row.
                g.setColor(3097);
                g.fillRect(0,0,Glass.screenWidth,Glass.screenHeight);
                int meterY=layout[4]-2;
                g.setColor(16507);
                g.fillRect(0,0,Glass.screenWidth,meterY);
                g.setColor(9542);
                g.fillRect(0,meterY,Glass.screenWidth,4);
                meterY+=4;
                int   spriteIndex;
                for(int i=0;i<5;i++){
                    g.setColor(0,37-i*6,70-11*i);
                    g.fillRect(0,meterY,Glass.screenWidth,4);
                    meterY+=4;
                }
                // Five copies of sprites[15] sit at the odd tenths of the width, half way to the
                // horizon, and four copies of sprites[14] sit at the even tenths, a quarter of the
                // way.
                trackOffset=layout[4]>>1;
                sprites[15].draw(g,Glass.screenWidth/10,trackOffset);
                sprites[15].draw(g,3*Glass.screenWidth/10,trackOffset);
                sprites[15].draw(g,5*Glass.screenWidth/10,trackOffset);
                sprites[15].draw(g,7*Glass.screenWidth/10,trackOffset);
                sprites[15].draw(g,9*Glass.screenWidth/10,trackOffset);
                trackOffset=layout[4]>>2;
                sprites[14].draw(g,2*Glass.screenWidth/10,trackOffset);
                sprites[14].draw(g, 4*Glass.screenWidth/10,trackOffset);
                sprites[14].draw(g,6*Glass.screenWidth/10, trackOffset);
                sprites[14].draw(g,8*Glass.screenWidth/10,trackOffset);
                final int[] periods={6000,10000,15000,25000};
                final int[] counts={8,10,12, 14};
                final int[] waveHeights = {10,8,6,4};
                for(int i=0;i<4;i++)
                    for(int j=0;j<counts[i];j++) {
                        // Each row spaces counts[i] sprites evenly over one period and wraps with
                        // time.
                        int position=layout[6]+((periods[i]*j)/counts[i]);
                        position=position%periods[i];
                        // A sprite enters at the right edge when its position reaches a quarter
                        // period and leaves at the left edge two thirds of a period later. For a
                        // period of 6000, position 1500 gives lx = width and position 5500 gives
                        // lx = 0.
                        int offset=position-(periods[i]/4);
                        lx=Glass.screenWidth*offset/(2*periods[i]/3);
                        lx=Glass.screenWidth-lx;
                        // Row 0 is drawn lowest, at 4/6 of the space below layout[3], and row 3 is
                        // drawn highest, at 1/6.
                        ly=layout[3]+((Glass.screenHeight-layout[3])*((4-i)))/6;
                        // angle is 0 at the center and 64 at either edge, so each sprite's
                        // vertical offset changes with its distance from the middle.
                        int angle=(Math.abs(Glass.screenWidth/2-lx)<<7)/Glass.screenWidth;
                        int height=(glass.cosine(angle)*waveHeights[i])>>16;
                        decorSprites[7+i].draw(g,lx,ly+height);
                    }
                
                g.setColor(145,115,74);
                // A 38 by 17 ellipse under the central figure.
                g.fillArc(Glass.screenWidth/2-19,layout[3]-8,38,17,0,360);
                sprites[layout[1]].draw(g,Glass.screenWidth/2,layout[3]);
                // Each lane marker switches to its highlighted sprite while eventType holds that
                // lane's waiting value or its judged value.
                spriteIndex=3;
                if(eventType==2||eventType==5)
                    spriteIndex=6;
                decorSprite=decorSprites[spriteIndex];
                decorSprite.draw(g,Glass.screenWidth/2+layout[5],layout[3]);
                spriteIndex=2;
                if(eventType==1||eventType==4)
                    spriteIndex=5;
                decorSprite=decorSprites[spriteIndex];
                decorSprite.draw(g,Glass.screenWidth/2-layout[5],layout[3]);
                spriteIndex=1;
                if(eventType==3||eventType==6)
                    spriteIndex=4;
                decorSprite=decorSprites[spriteIndex];
                decorSprite.draw(g,Glass.screenWidth/2,layout[3]+layout[5]);
                for(int i=0;i<10;i++){
                    if(itemLanes[i]==0)
                        continue;
                    distanceScale=itemDistances[i];
                    // Maps distance 0 to 2000 onto 0 to layout[2] pixels, so at 2000 an item sits
                    // on its lane marker; with a lane length of 58, distance 1000 is 29 pixels
                    // along. Left items move right, right items move left, and bottom items move
                    // up.
                    distanceScale=distanceScale*layout[2]/2000;
                    lx=0;
                    ly=0;
                    if(itemLanes[i] == 1) {
                        lx=Glass.screenWidth/2-layout[5]-layout[2]+distanceScale;
                        ly=layout[3];
                    } else  if(itemLanes[i] == 2) {
                        lx=Glass.screenWidth/2+layout[5]+layout[2]-distanceScale;
                        ly=layout[3];
                    } else  if(itemLanes[i] == 3) {
                        lx=Glass.screenWidth/2;
                        ly=layout[3]+layout[5]+layout[2]-distanceScale;
                    }
                    if(itemStates[i]!=0) {
                        // One sprite is shared by all items in the same state, so before each draw
                        // it is set to animation 0 and advanced by that item's own time.
                        spriteIndex=8+itemStates[i];
                        sprites[spriteIndex].setAnimation(0);
                        sprites[spriteIndex].update(itemTimers[i]);
                        sprites[spriteIndex].draw(g,lx,ly);
                    }   else {
                        sprites[6].setAnimation(0);
                        sprites[6].update(itemDistances[i]);
                        sprites[6].draw(g,lx,ly);
                    }
                }
                break;
           
            case 1:
                renderResult(g);
                break;
        }
        // The gauge is drawn in both states, above everything else.
        glass.paintGauge(g,glass.tableValue(24));
    }
    
    private void updateItems(int timeIncrement) {
         for(int j=0;j<10;j++){
                        if(itemLanes[j]!=0&&itemStates[j]==0){
                            // A travelling item that reaches 2500 without a press becomes state 2
                            // and starts its removal timer.
                            itemDistances[j]+=timeIncrement+bonusPoints;
                            if(itemDistances[j]>=2500){
                                itemStates[j]=2;
                                itemTimers[j]=0;
                                score=Math.max(0,score);
                                mascot.setAnimation(2);
                            }
                            continue;
                        }
                        if(itemLanes[j]!=0&&itemStates[j]!=0){
                            itemTimers[j]+=timeIncrement;
                            if(itemTimers[j]>700){
                                removeItem(j);
                                // removeItem shifted the next item into slot j, so j is stepped
                                // back to check that slot again.
                                j--;
                            }
                        }
                    }
                    
                    int spawnInterval=glass.tableValue(25);
                    spawnTimer+=timeIncrement;
                    // spawnTimer keeps the remainder over spawnInterval, so the spawn rate does not
                    // drift. No items spawn in the last 4000 time units, which leaves the lanes
                    // time to empty before the run ends.
                    if(spawnTimer>spawnInterval&&layout[6]<glass.tableValue(22)-4000){
                        spawnTimer-=spawnInterval;
                        int j;
                        // Takes the first empty slot, where lane 0 marks a slot as free.
                        for(j=0;itemLanes[j]!=0;j++);
                        itemDistances[j]=0;
                        itemLanes[j]=(glass.nextRandom()%4);
                        // Table value 26 is the percent chance that a spawn fills the slot at all.
                        // With table value 27 at 20 and draws from 0 to 99, values above 80 give
                        // lane 3, 41 to 80 give lane 1, and the rest give lane 2.
                        if((glass.nextRandom()%100)<glass.tableValue(26)){
                            int value=(glass.nextRandom()%100);
                            if(value > 100-glass.tableValue(27))
                                itemLanes[j]=3;
                            else if(value > (100-glass.tableValue(27))/2)
                                itemLanes[j]=1;
                            else
                                itemLanes[j]=2;
                        }  else
                            itemLanes[j]=0;
                        itemTimers[j]=0;
                        itemStates[j]=0;
                    }
    }
    
    public final void removeItem(int i) {
        // Shifts every later item down one slot, keeping their order, then clears the last slot.
        for(int j=i;j<9;j++) {
            itemDistances[j]=itemDistances[j+1];
            itemLanes[j]=itemLanes[j+1];
            itemTimers[j]=itemTimers[j+1];
            itemStates[j]=itemStates[j+1];
        }
        itemDistances[9]=0;
        itemLanes[9]=0;
        itemTimers[9]=0;
        itemStates[9]=0;
    }
}
