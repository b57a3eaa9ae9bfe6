package talderix.server.replaymanager;

import talderix.communication.messages.Message;
import talderix.communication.server.ClientAmbassador;
import talderix.server.clock.Clock;
import talderix.server.core.ReferenceHolder;
import talderix.util.SignalRunnable;
import talderix.util.SignalThread;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/**
 * Replays a recorded game. The replay log holds, for every message a role received, the game
 * time, the role's name and the message, as RoleConnection.sendMessage writes them. Each message
 * is sent again to the clients of its role when the game time comes.
 */
public class ReplayManager implements SignalRunnable {

	private ObjectInputStream in;

	/**
	 * Opens the replay log; a missing file throws FileNotFoundException.
	 */
	public ReplayManager(String file) throws FileNotFoundException, IOException {
		in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
	}

	/**
	 * Runs until the end of the replay log, or until signal 1 or 2.
	 */
	public void run() {
		Clock clock = ReferenceHolder.getClock();
		ClientAmbassador ambassador = (ClientAmbassador) ReferenceHolder.getClient();
		try {
			while (true) {
				double time = in.readDouble();
				String role = in.readUTF();
				Message m = Message.read(in);

				// Wait in game time until the message is due.
				while (time > clock.gameTimeNow()) {
					switch (SignalThread.signalPending()) {
					case 1:
					case 2:
						return;
					case 4:
						SignalThread.pauseHandler();
						// Note fall-through
					default:
						SignalThread.clearSignal();
					}
					try {
						clock.gameSleep(time - clock.gameTimeNow());
					} catch (InterruptedException e) {
						// check the signals and the time again
					}
				}
				ambassador.sendMessage(role, m);
			}
		} catch (IOException e) {
			// The end of the replay log, or a log that cannot be read further.
			ReferenceHolder.log.println("ReplayManager: replay finished.");
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
}
