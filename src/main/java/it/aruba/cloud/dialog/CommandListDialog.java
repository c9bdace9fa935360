/*
 * Offers the commands allowed for a server status. When one is tapped, it writes that command into
 * the operation and opens a ConfirmActionDialog for it. Status and operation are kept in the
 * arguments and read again in onCreate, so a restored dialog rebuilds the same menu. Labels come
 * from ErrorMessages.getCommandName and are turned back into commands with getCommandByName, so
 * each label must map back to its own command.
 */
package it.aruba.cloud.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.welreza.phonegap.R;

import it.aruba.cloud.ErrorMessages;
import it.aruba.cloud.api.AppConstants.ServerCommand;
import it.aruba.cloud.api.AppConstants.ServerStatus;
import it.aruba.cloud.model.ServerOperation;

import java.util.ArrayList;

public class CommandListDialog extends DialogFragment
{ 
  private ServerOperation operation;
  private ServerStatus status;
  
  private ArrayList<String> commands;
  
  /**
   * Used by the fragment manager to restore the dialog, e.g. after a rotation; onCreate reads the
   * status and the operation back from the arguments.
   */
  public CommandListDialog()
  {
      this(null, null);
  }
  
  public CommandListDialog(ServerStatus status, ServerOperation operation)
  {
      super();
      
      this.operation = operation;
      this.status = status;
      
      Bundle args = new Bundle();
      args.putSerializable("status", status);
      // The operation is stored under the key "server", and onCreate reads that same key.
      args.putSerializable("server", operation);
      setArguments(args);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
      super.onCreate(savedInstanceState);
      
      this.status = (ServerStatus) getArguments().getSerializable("status");
      this.operation = (ServerOperation) getArguments().getSerializable("server");
  }
  
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // The list is rebuilt each time the dialog is created, so the position in onClick indexes the
    // entries currently shown. A running server gets three entries (shutdown, forced shutdown,
    // reset) and a stopped one gets turn on. Any other status, including null, gives an empty
    // list.
    commands = new ArrayList<String>();
            
    if (status == ServerStatus.ServerStatusOn) {
      commands.add( ErrorMessages.getCommandName( ServerCommand.ServerShutdown));
      commands.add( ErrorMessages.getCommandName( ServerCommand.ServerForceShutdown));
      commands.add( ErrorMessages.getCommandName( ServerCommand.ServerReset));
    }else if(status == ServerStatus.ServerStatusOff)
      commands.add( ErrorMessages.getCommandName( ServerCommand.ServerTurnOn));
  
  return new AlertDialog.Builder(getActivity())
    .setTitle(R.string.app_name)
    .setItems( commands.toArray(new String[0]), new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
          // The operation is changed in place before it is passed on, so the confirm dialog's
          // arguments serialize it with the chosen command.
          operation.setCommand( ErrorMessages.getCommandByName( commands.get( which)));
          new ConfirmActionDialog( operation).show( getFragmentManager(), "askToExecuteCommandDialog");
      }
    }).create();
  }
}
