/*
 * Operations a host activity supplies: handling a control request with its result, receiving
 * notices as text or NotifyData, naming a Client for display, starting the camera or picker, and
 * sending a report with list items.
 */
package library.draw;

import java.util.ArrayList;

import library.draw.DrawEntity.Client;
import library.draw.DrawEntity.ControlData;
import library.draw.DrawEntity.ControlResult;
import library.draw.DrawEntity.NotifyData;
import library.draw.MemberListDialogFragment.Item;

public interface DrawActivityCallback {
	void onReturnedControlResult(ControlData data, ControlResult result);

	void onReceivedNotifyData(String message);

	void onReceivedNotifyData(NotifyData notifyData);

	CharSequence getDisplayName(Client client);

	void beginTakePicture();

	void beginPickImage();

	void UserReportTask(String text, ArrayList<Item> extras);
}
