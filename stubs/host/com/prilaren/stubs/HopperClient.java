/*
 * Stand-in for the Hopper client app: the service com.prilaren.CVCHopperClient/.ClientService that
 * the app's HopperAgent binds to hand each recognised command to a PC. There is no PC here: it keeps
 * the messages it receives, in order, and links to no server. HopperClient.bind puts it into the
 * Robolectric host as that service.
 */
package com.prilaren.stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.prilaren.CVCHopperClient.ICVCHopperClientService;

import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public class HopperClient extends ICVCHopperClientService.Stub
{
	public static final ComponentName COMPONENT = new ComponentName("com.prilaren.CVCHopperClient",
			"com.prilaren.CVCHopperClient.ClientService");

	private final ArrayList<String[]> m_asReceived = new ArrayList<String[]>();

	// Makes binding to the client's service in the host hand out this client
	public static HopperClient bind(Application oApp)
	{
		HopperClient oClient = new HopperClient();

		Shadows.shadowOf(oApp).setComponentNameAndServiceForBindServiceForIntent(
				new Intent().setComponent(COMPONENT), COMPONENT, oClient);
		return oClient;
	}

	// The messages received so far, each { node ID, message }: HopperAgent sends the command's
	// message as the node ID and the spoken name as the message
	public synchronized List<String[]> received()
	{
		return new ArrayList<String[]>(m_asReceived);
	}

	public boolean connectServer(String host, int port, int timeout, String need)
	{
		// No PC to link to
		return false;
	}

	public synchronized boolean sendMessage(String nodeId, String message)
	{
		m_asReceived.add(new String[] { nodeId, message });
		return true;
	}
}
