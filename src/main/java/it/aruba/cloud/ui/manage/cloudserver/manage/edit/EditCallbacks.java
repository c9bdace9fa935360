/*
 * Host-activity contract for the edit fragments: ServerHost plus edit-screen navigation, menu
 * refresh, and operation start and finish notices.
 */
package it.aruba.cloud.ui.manage.cloudserver.manage.edit;

import it.aruba.cloud.ui.manage.cloudserver.manage.ServerHost;

public interface EditCallbacks extends ServerHost {

	void onEditActionSelected(ACCloudServerEditActivity.ScreenState screenState);

	void refreshMenu();

	/**
	 * EditNetworkingFragment calls this before starting a task and pairs it with
	 * onOperationFinished.
	 */
	void onOperationStarted();

	void onOperationFinished();
}
