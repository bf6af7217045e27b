/*
 * A full-screen canvas that passes painting, key events and visibility changes on to the midlet
 * and draws up to two soft-key labels along the bottom edge. Commands sit in two slots, left and
 * right, chosen by command type. Key code -1 fires the left slot, -4 fires the right one, and
 * every other code goes to the midlet. The two flags set by setActive decide whether hideNotify
 * pauses the game and whether showNotify resumes it. Each platform callback except commandAction
 * catches any Throwable, so until midlet is assigned those callbacks silently do nothing.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class CommandManager extends GameCanvas implements CommandListener
{

    /**
     * Receives every forwarded call; it is public so the owner can assign it after construction.
     */
    public GameMIDlet midlet = null;
    /**
     * Set by setActive(true) and cleared by the next showNotify, so the showing that setActive
     * causes does not call resumeGame.
     */
    private boolean ignoreShow = false;
    /**
     * While true, hideNotify does not call pauseApp; setActive(false) sets it and setActive(true)
     * clears it.
     */
    private boolean redTextPaused = false;
    private boolean commandsEnabled = true;
/**
 * Komandoak hasi
 */
    private Command leftCommand = null;
    /**
     * Holds the last added STOP, CANCEL, BACK or EXIT command.
     */
    private Command rightCommand = null;
    /**
     * When not null, the icon is drawn in place of the command's label.
     */
    private Image leftIcon = null;
    private Image rightIcon = null;
    private Font labelFont;
    /**
     * Hasi
     */
    public CommandManager()
    {
        // Passing false to GameCanvas keeps key events flowing to keyPressed, keyRepeated and
        // keyReleased.
        super(false);
        setFullScreenMode(true);
        labelFont = Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL);
    }
    
   
    /**
     * The midlet paints the whole screen first, so the soft keys land on top; drawSoftKeys narrows
     * the clip, which is why it must run last.
     */
    public final void paint(Graphics g) {
        try {
            midlet.paintScreen(g);
            drawSoftKeys(g);
        } catch(Throwable t) { }
    }
    
   
    /**
     * The left command needs both a filled slot and commandsEnabled, while the right command needs
     * only a filled slot.
     */
    protected final void keyPressed(int keyCode) {
        try {
            if(keyCode == -1) {
                if(leftCommand != null && commandsEnabled)
                    midlet.handleCommand(leftCommand);
            }
            else if(keyCode == -4)
            {
                if(rightCommand != null)
                    midlet.handleCommand(rightCommand);
            }
            else
                midlet.keyPressed(keyCode);
        } catch(Throwable t) { }
    }
    
    protected final void keyRepeated(int keyCode) {
        try {
            // Codes -1 and -4 are never forwarded, so the command keys never reach the midlet's
            // repeat handler.
            if(keyCode != -1 && keyCode != -4)
                midlet.keyRepeated(keyCode);
        } catch(Throwable t) { }
    }
    
    protected final void keyReleased(int keyCode) {
        try {
            // Codes -1 and -4 are never forwarded, so the command keys never reach the midlet's
            // release handler.
            if(keyCode != -1 && keyCode != -4)
                midlet.keyReleased(keyCode);
        } catch(Throwable t) { }
    }
    
    protected final void hideNotify() {
        try {
            if(!redTextPaused)
                midlet.pauseApp();
        } catch(Throwable t) { }
    }
    
    protected final void showNotify() {
        try {
            if(ignoreShow)
                ignoreShow = false;
            else
                midlet.resumeGame();
        } catch(Throwable t) { }
    }
    
    /**
     * With false, only the pause flag changes and the displayed screen stays as it is.
     */
    public final void setActive(boolean active)
    {
        if(active) {
            redTextPaused = false;
            // ignoreShow stays true until the showNotify that this setCurrent brings, which the
            // platform may deliver after the call returns; that showNotify skips resumeGame.
            ignoreShow = true;
            Display.getDisplay(midlet).setCurrent(this);
        } else {
            redTextPaused = true;
        }
    }
    
    public final void addCommand(Command cmd,Image icon) {
        // Command types outside the two groups are ignored and leave both slots unchanged.
        switch(cmd.getCommandType()) {
            case Command.SCREEN:
            case Command.ITEM:
            case Command.OK:
            case Command.HELP: {
                leftCommand = cmd;
                leftIcon = icon;
                break;
            }
            case Command.STOP:
            case Command.CANCEL:
            case Command.BACK:
            case Command.EXIT: {
                rightCommand = cmd;
                rightIcon = icon;
                break;
            }
        }
        
    }
    
    public final void removeCommand(Command cmd) {
        // The slot is cleared by the command's type, not its identity, so removing any left-type
        // command empties whatever left command is set.
        switch(cmd.getCommandType()) {
            case Command.SCREEN:
            case Command.ITEM:
            case Command.OK:
            case Command.HELP: {
                leftCommand = null;
                leftIcon = null;
                break;
            }
            case Command.STOP:
            case Command.CANCEL:
            case Command.BACK:
            case Command.EXIT: {
                rightCommand = null;
                rightIcon = null;
                break;
            }
        }
        
    }
    
    /**
     * While commands are off, the left soft key does nothing; the right one still reaches the
     * midlet, so a running request can be cancelled.
     */
    public final void setCommandsEnabled(boolean enabled) {
        commandsEnabled = enabled;
    }
    
    private void drawSoftKeys(Graphics g) {
        int labelBottom = GameMIDlet.screenHeight - 2;
        // The clip is a strip as tall as the font plus 6 pixels at the bottom of the screen, for
        // example rows 144 to 159 for a font 10 high on a 160-high screen. The clip is not
        // restored afterwards.
        g.setClip(0,GameMIDlet.screenHeight-(labelFont.getHeight()+2+4),GameMIDlet.screenWidth,labelFont.getHeight()+2+4);
        g.setFont(labelFont);
        if(leftCommand != null && commandsEnabled) {
            if(leftIcon != null) {
              g.drawImage(leftIcon,2,labelBottom,Graphics.LEFT|Graphics.BOTTOM);
            } else {
                // The label is drawn four times in black, one pixel left, up, right and down of
                // its spot, and then in white on top, which gives it a black outline.
                final int txt_x = 0;
                final int txt_y = labelBottom - 1;
                g.setColor(0x000000);
                g.drawString(leftCommand.getLabel(),txt_x+2,  txt_y,  Graphics.LEFT|Graphics.BOTTOM);
                g.drawString(leftCommand.getLabel(),txt_x+3,  txt_y-1,Graphics.LEFT|Graphics.BOTTOM);
                g.drawString(leftCommand.getLabel(),txt_x+4,  txt_y,  Graphics.LEFT|Graphics.BOTTOM);
                g.drawString(leftCommand.getLabel(),txt_x+3,  txt_y+1,Graphics.LEFT|Graphics.BOTTOM);
                g.setColor(0xFFFFFF);
                g.drawString(leftCommand.getLabel(),txt_x+3,  txt_y,  Graphics.LEFT|Graphics.BOTTOM);
            }
        }
        if(rightCommand != null) {
            if(rightIcon != null) {
             g.drawImage(rightIcon,GameMIDlet.screenWidth-2,labelBottom,Graphics.RIGHT|Graphics.BOTTOM);
            } else {
                final int txt_x = GameMIDlet.screenWidth - 2;
                final int txt_y = labelBottom - 1;
                g.setColor(0x000000);
                g.drawString(rightCommand.getLabel(),txt_x-1,txt_y,  Graphics.RIGHT|Graphics.BOTTOM);
                g.drawString(rightCommand.getLabel(),txt_x,  txt_y-1,Graphics.RIGHT|Graphics.BOTTOM);
                g.drawString(rightCommand.getLabel(),txt_x+1,txt_y,  Graphics.RIGHT|Graphics.BOTTOM);
                g.drawString(rightCommand.getLabel(),txt_x,  txt_y+1,Graphics.RIGHT|Graphics.BOTTOM);
                g.setColor(0xFFFFFF);
                g.drawString(rightCommand.getLabel(),txt_x,  txt_y,  Graphics.RIGHT|Graphics.BOTTOM);
            }
        }
    }
    
    
    /**
     * Unlike the key path, this call has no try block and does not check commandsEnabled.
     */
    public final void commandAction(Command cmd,Displayable disp) {
        midlet.handleCommand(cmd);
    }
}
