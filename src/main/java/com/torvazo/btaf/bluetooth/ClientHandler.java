package com.torvazo.btaf.bluetooth;

import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.TaskStackBuilder;

import com.torvazo.btaf.MainActivity;
import com.torvazo.btaf.ShipmentActivity;
import com.torvazo.btaf.items.StorageEntry;
import com.torvazo.btaf.config.SettingKey;
import com.torvazo.btaf.transfer.DeviceFormatter;
import com.torvazo.btaf.storage.TransferDatabase;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.common.AppUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.NotificationHelper;
import com.torvazo.common.StorageFile;
import com.torvazo.common.UriUtils;
import com.torvazo.common.beans.TypedValue2;
import com.iodroidapps.btaf.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Thread for one accepted connection: it runs the hi/get handshake, then sendFile streams the
 * shared file over the same socket.
 */
public class ClientHandler extends Thread
{
	private static final String logTag = ClientHandler.class.getName();
	
	private final int notificationId;
	private final Context context;
	private final BluetoothSocket socket;
	private final InputStream clientInput;  
	private final OutputStream clientOutput;
	private final BluetoothDevice device;
	private final String deviceName, deviceAddress, connectedTime;
	/** File to send to the connected device. */
	private final StorageFile file;
	
	private final TransferDatabase storage;
	private Handler handler;
	
	private InputStream fileStream;
	
	/** Read by sendFile's wait loop while another thread may set it in cancel. */
	private volatile boolean cancelled;
	private boolean finished, connected;
	
	private NotificationHelper notification;
		
	
	/** Current % of transferred data. */
	private int progress;
	
	
	public ClientHandler(Context context, BluetoothSocket socket, 
			Handler handler, StorageFile file) throws IOException
	{		
		this.context = context;
		this.socket = socket;
		this.handler = handler;
		this.file = file;
		
		clientInput = socket.getInputStream();
		clientOutput = socket.getOutputStream();    
		device = socket.getRemoteDevice();
		deviceName = DeviceFormatter.formatDeviceName(context, device);
		deviceAddress = device.getAddress();
		storage = TransferDatabase.getInstance(context);
		connectedTime = AppUtils.getDefaultDateFormat().format(new Date());
		
		// The thread id is used as the notification id, so each client has its own notification.
		notificationId = (int)getId();
	}
	
	@Override
	public void run() 
	{
		byte[] buffer = new byte[1024];
		
		try
		{
			// Protocol: "hi" is answered with "naming:<length>:<name>", and "get" ends the
			// handshake. Any other message throws and closes the connection. Only the bytes of
			// each read count, and a message may arrive over several reads, so they are joined
			// until they make one.
			String msg = "";
			int bytes;
			while((bytes = clientInput.read(buffer)) != -1)
			{
				msg = (msg + new String(buffer, 0, bytes)).trim();
				
				if(msg.equals("hi"))
				{
					write(("naming" + ":" + file.length() + ":" + file.getName()).getBytes());
					msg = "";
				}
				else if(msg.equals("get"))
				{
					// Device paired
					handler.obtainMessage(4, this).sendToTarget();
					
					showNotification();
					// Reading stops after "get"; from here the socket is driven by sendFile.
					break;
				}
				else if(!"hi".startsWith(msg) && !"get".startsWith(msg))
				{
					throw new IllegalStateException("Cliente desconocido");
				}
			}
		}
		catch(Exception ex)
		{			
			Logger.error(logTag, "Server process exception", ex);
			// cancel already calls finish once, and the finished flag makes this second call do
			// nothing.
			cancel();
			finish();
		}		
	}
	
	
	private void showNotification()
	{
		// BluetoothServer.silent turns off every transfer notification, not just its sound.
		if(BluetoothServer.silent)
		{
			return;
		}
		
		TypedValue2 bSound = storage.getConfig(SettingKey.SOUND.key);
		TypedValue2 bVibration = storage.getConfig(SettingKey.VIBRATION.key);
		TypedValue2 txNotification = storage.getConfig(SettingKey.NOTIFICATION_TONE.key);
		
		try
		{
			notification = new NotificationHelper(context, notificationId);
			
			notification.getBuilder().setContentTitle(file.getName())
					.setContentText(context.getString(R.string.sending_file_to) + deviceName)
					.setSmallIcon(R.drawable.ic_notif_logo);
				
			if(bVibration.getBoolOrDefault(false))
			{
				notification.getBuilder().setVibrate(
						new long[] { 500, 200, 200, 500 });
			}
			
			if(bSound.getBoolOrDefault(false))
			{
				Uri soundUri = UriUtils.parseUri(txNotification.getTextOrDefault(null));
				
				// An empty or unparsable tone setting falls back to the system default
				// notification sound.
				if(soundUri == null)
				{
					soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
				}
				notification.getBuilder().setSound(soundUri);
			}
			
			notification.getBuilder().setAutoCancel(true);
			
			Intent intent = new Intent(context, ShipmentActivity.class);  
			intent.putExtra("device-address", deviceAddress);
			intent.putExtra("device-name", deviceName);
	        
	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);    
			// MainActivity is placed under ShipmentActivity, so Back from the notification returns
			// to the main screen.
			stackBuilder.addNextIntentWithParentStack(
					new Intent(context, MainActivity.class));
			stackBuilder.addNextIntent(intent); 
			
			// Each client's notification has its own request code, so its extras are not
			// replaced by those of another client's.
			PendingIntent pendingIntent = stackBuilder.getPendingIntent(notificationId, 
					PendingIntent.FLAG_UPDATE_CURRENT);
	        notification.getBuilder().setContentIntent(pendingIntent);
			
			notification.show();
		}
		catch(Exception e)
		{
			// Notification errors are ignored
		}	
	}
	
	
	/**
	* Send the file to the connected device.
	* @throws IOException
	*/
	public void sendFile() throws IOException
	{
		// Transfer started
		handler.obtainMessage(5, deviceAddress).sendToTarget();
		
		// Setting fileStream also makes toInfo report this client as sending.
		fileStream = file.openInputStream();
		long totalBytes = file.length(), sentBytes = 0;
		
		// Get the minimum steps need it to notify the position in UI 
		int step = ChooserUtils.getProgressStep(totalBytes);
		// Store position to notify the UI
		int position, lastPosition = -1;
		
		int bytes;
		byte[] buffer = new byte[2048];
		
		while((bytes = fileStream.read(buffer)) != -1)
		{
			clientOutput.write(buffer, 0, bytes);
			
			sentBytes += bytes;
			
			// Percentage of bytes sent so far
			position = (int)Math.round(sentBytes / (totalBytes / 100d));
			
			this.progress = position;
			// Update the UI
			if(position > lastPosition && (position % step == 0 || position >= 100))
			{
				lastPosition = position;
				
				handler.obtainMessage(6, 
						position, 0, deviceAddress).sendToTarget();
			}
		}
		
		clientOutput.flush();
		
		// Wait up to 10 seconds unless the transfer is cancelled
		int seconds = 0;		
		// After the last byte the socket stays open up to 10 seconds so the receiver can finish
		// reading; a cancel from another thread ends the wait early.
		while(!cancelled && seconds++ < 10)
		{
			try {
				Thread.sleep(1000);
			}
			catch (InterruptedException e) 
			{}
		}
		
		cancel();
	}
	
	
	public void write(byte[] bytes) throws IOException
	{
		clientOutput.write(bytes);
		clientOutput.flush();
	}
	
	
	public void setHandler(Handler handler)
	{
		this.handler = handler;
	}
	
	
	/**
	* Cancel any transfer to the client and close their socket connection.
	*/
	public synchronized void cancel()
	{
		// cancel can be called more than once and from several threads; only the first call closes
		// the file stream and socket.
		if(!cancelled)
		{
			cancelled = true;			
			
			if(fileStream != null)
			{
				try
				{
					fileStream.close();
				} 
				catch (IOException e) 
				{}
			}
			
			try
			{			
				socket.close();
			} 
			catch (IOException e) 
			{}
			
			finish();
		}
	}
	
	/**
	* Mark this client as finished, cancel its notification and notify the UI.
	* This does not close the connection with the connected device.
	*/
	private void finish()
	{
		// Message 7 is sent at most once per client.
		if(!finished)
		{
			finished = true;
			cancelNotification();
			
			// Update the UI
			handler.obtainMessage(7, deviceAddress).sendToTarget();
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	///    Properties
	//////////////////////////////////////////////////////////////////////
	
	public StorageFile getFile()
	{
		return file;
	}
	
	public String getDeviceName()
	{
		return deviceName;
	}

	public String getDeviceAddress()
	{
		return deviceAddress;
	}

	public String getConnectedTime()
	{
		return connectedTime;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public void setConnected(boolean connected)
	{
		this.connected = connected;
	}
	
	
	public void cancelNotification()
	{
		if(notification != null)
		{
			notification.cancel();
		}
	}
	
	//////////////////////////////////////////////////////////////////////
	///   End properties
	//////////////////////////////////////////////////////////////////////
	
	
	public StorageEntry toInfo()
	{
		// The status is "sending" once sendFile has opened the file and "to be confirmed" before
		// that.
		String status = (fileStream != null) ? 
				context.getString(R.string.sending) : 
					context.getString(R.string.to_be_confirmed);
			
		StorageEntry info = new StorageEntry(
				deviceAddress, DeviceFormatter.createEntry(device), 
				file.getAbsolutePath(), file.getName(), 
				connectedTime, status);
		
		info.setProgress(progress);			
		return info;
	}
}
