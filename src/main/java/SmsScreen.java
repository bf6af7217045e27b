import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Screen that lets the user send a text message by SMS
 */
public final class SmsScreen implements GameScreen, CommandListener
{
  /**
   * The menu style
   */
  private int            menuStyle    = 4;

  /**
   * The canvas used by the page
   */
  private GameDisplay    canvas;

  /**
   * The menu manager used by the page
   */
  private CommandManager menu;

  /**
   * The MIDlet that created this screen
   */
  private GameMIDlet     midlet;

  /**
   * The commands that are currently shown
   */
  private Command[]      commands;

  /**
   * The current back command, if one is being used
   */
  private Command        backCommand;

  /**
   * The send command, which starts the SMS message being sent from the phone
   */
  private Command        sendCommand;

  /**
   * The requested state of the screen
   */
  private int            state;

  /**
   * The last state that was shown
   */
  private int            previousState;

  /**
   * The state to return after the user presses the back command
   */
  private int            returnState;

  /**
   * The state to be shown when the menu is restored
   */
  private int            pendingState = 0;

  /**
   * Whether the select key or the OK command was pressed
   */
  private boolean        confirmPressed;

  /**
   * The body text shown on the screen
   */
  private String         message      = "";
  
  /**
   * The text sent by SMS
   */
  public String          messageText;

  /**
   * The form for entering the phone number
   */
  private Form           form;

  /**
   * The phone number field of the form
   */
  private TextField      phoneField;

  /**
   * Sets the MIDlet, the display and the command manager
   */
  public final void init(GameMIDlet m, GameDisplay c, CommandManager mn)
  {
    midlet = m;

    canvas = c;

    menu = mn;
  }

  /**
   * Applies the requested state
   */
  private void applyState()
  {
    if (commands != null)
    {
      for (int i = 0; i < commands.length; i++)
        menu.removeCommand(commands[i]);
    }

    commands = null;

    // Back returns to state 2 unless a case overrides it.
    returnState = 2;

    int msgId = 0;

    switch (state)
    {
    case 2:

      pendingState = 2;

      break;

    case 3:

      msgId = 123;

      message = ResourceStore.getString(124);

      commands = new Command[] { new Command(ResourceStore.getString(5), Command.OK, 1),
                                 new Command(ResourceStore.getString(7), Command.BACK, 1) };

      break;

    case 4:

    {      
      // The form takes over the display, so the canvas menu is disabled until commandAction
      // re-enables it.
      menu.setActive(false);
      
      form = new Form(ResourceStore.getString(131));
      
      phoneField = new TextField(ResourceStore.getString(130), "", 15, TextField.PHONENUMBER);
      
      form.append(phoneField);
      
      form.append(messageText);
  
      sendCommand  = new Command(ResourceStore.getString(132), Command.SCREEN, 1);
      
      form.addCommand(sendCommand);
      
      backCommand  = new Command(ResourceStore.getString(8), Command.BACK, 1);
      
      form.addCommand(backCommand);

      form.setCommandListener(this);

      Display.getDisplay(midlet).setCurrent(form);
      
      // Returns early so the canvas message box setup below is skipped and previousState is not
      // changed.
      return;
    }

    case 5:

      msgId = 125;

      message = ResourceStore.getString(126);

      commands = new Command[] { new Command(ResourceStore.getString(5), Command.OK, 1) };

      break;

    case 6:

      msgId = 127;

      // Prepends the error title text to any message already set, such as the empty-number text.
      message = ResourceStore.getString(128) + "\\n\\n" + message;

      // Back from the error screen reopens the phone number form.
      returnState = 4;

      commands = new Command[] { new Command(ResourceStore.getString(7), Command.BACK, 1) };

      break;
    }

    canvas.setupScreen(1, 1, commands);

    Dialog.open(null, ResourceStore.getString(msgId), 0, 0, 0, -1, -1, null);

    Dialog.setText(message);

    // The message is cleared so stale text does not carry into the next state.
    message = "";

    previousState = state;

    return;
  }

  /**
   * Restores the state after displaying a form
   */
  public final void processPending()
  {
    // Only acts when state 2 was requested; that state hides the message box until it is restored.
    if (pendingState != 0)
    {
      if (commands != null)
      {
        for (int i = 0; i < commands.length; i++)
          menu.removeCommand(commands[i]);
      }

      canvas.setMode(2, menuStyle);

      canvas.show(pendingState);

      canvas.processPending();

      menuStyle = 4;

      pendingState = 0;
    }
  }

  /**
   * Opens the menu
   */
  public final void onResume()
  {
    state = 3;
  }

  /**
   * Updates the screen
   */
  public final void updateGame(int t, int d)
  {
    // A state change requested by commands or keys is applied on the next update, on the game loop
    // thread.
    if (state != 0)
    {
      applyState();

      state = 0;
    }

    // A confirm from the prompt (3) opens the form, and a confirm from the success screen (5)
    // returns to state 2. Other states ignore it.
    if (confirmPressed)
    {
      if (previousState == 3)
      {
        state = 4;
      }
      else if (previousState == 5)
      {
        state = 2;
      }

      confirmPressed = false;

      return;
    }

    canvas.updateGame(t, d);
  }

  /**
   * Renders the screen
   */
  public final void paintScreen(Graphics g, boolean drawBorder)
  {
    if (pendingState != 2)
      Dialog.paint(g);
  }

  /**
   * Handles key presses
   */
  public final void handleKeyPressed(int key, int action)
  {
    // Key 5 and fire both act as the confirm action, and the key is not passed to the canvas.
    if (key == Canvas.KEY_NUM5 || action == Canvas.FIRE)
    {
      confirmPressed = true;
    }
    else
    {
      canvas.handleKeyPressed(key, action);
    }
  }

  /**
   * Handles key releases
   */
  public final void handleKeyReleased(int key, int action)
  {
  }

  /**
   * Handles commands
   */
  public final void onCommand(Command c)
  {
    switch (c.getCommandType())
    {
    case Command.BACK:

      state = returnState;

      return;

    case Command.OK:

      confirmPressed = true;

      return;
    }
  }
  
  /**
   * Handles form commands
   */
  public void commandAction(Command c, Displayable d)
  {
    // The address is built before the command is checked, so phoneField must be non-null whenever
    // the form is showing.
    final String smsPhone = "sms://" + phoneField.getString();

    if (c == backCommand)
    {
      // Back with an empty number stays on the form only when the back label matches string 7. The
      // label is compared by reference.
      if (phoneField != null && phoneField.getString().equals("") && 
          backCommand.getLabel() == ResourceStore.getString(7))
      {
        state = 4;
        
        return;
      }

      form = null;

      phoneField = null;

      state = 2;

      menu.setActive(true);

      return;
    }
    
    if (c == sendCommand)
    {
      //Removing elements from the current form

      try
      {
        form.removeCommand(sendCommand);
        
        form.removeCommand(backCommand);
        
        form.deleteAll();
      }
      catch (Exception e)
      {}
            
      if (smsPhone.equals("sms://"))
      {
        message = ResourceStore.getString(133);

        state = 6;

        menu.setActive(true);
      }
      else
      {
        // Shows a sending notice on the now empty form. The blocking send runs on a thread of its
        // own, so that the event thread paints the notice and can answer a permission prompt.
        form.append(ResourceStore.getString(134));

        new Thread()
        {
          public void run()
          {
            MessageConnection conn = null;

            try
            {
              conn = (MessageConnection) Connector.open(smsPhone) ;
            
              TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
            
              msg.setAddress(smsPhone);
            
              msg.setPayloadText(messageText);

              conn.send(msg);

              state = 5;

              menu.setActive(true);
            }
            catch (Exception er)
            {
              // Any failure while opening or sending shows the error state.
              state = 6;

              menu.setActive(true);
            }
            finally
            {
              // The connection is closed whether or not the send went through.
              try
              {
                if (conn != null)
                  conn.close();
              }
              catch (Exception e)
              {
              }
            }
          }
        }.start();
      }

      // Dropped so the next visit to state 4 builds a fresh form.
      form = null;

      phoneField = null;
    }
  }
}
