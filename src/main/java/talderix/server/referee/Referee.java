package talderix.server.referee;

import talderix.server.core.ReferenceHolder;

/**
 *  This class is part of the Talderix game definition. The Referee decides how
 *  games should progress.
 *
 */
public class Referee {


  public Referee() {
  }


  /**
   *  Called when the game time is up. The default implementation stops the
   *  game.
   */
  public void timeIsUp() {
    stopGame();
  }



  /**
   *  Stops the game.
   */
  private void stopGame() {
    // Freezing the shared clock halts game time but keeps the game state, so the prompt's "start"
    // command can resume it.
    ReferenceHolder.getClock().freeze(true);
    ReferenceHolder.out.println("Game stoped by referee, time is up.");
  }


  /**
   * Starts the referee. The default implementation does nothing.
   */
  public void startReferee() {
  }
}
