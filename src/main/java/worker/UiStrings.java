/*
 * Holds the user-interface text in a single row of labels, looked up by column index from MainGame
 * and GameCanvas. Columns 0 to 5 name the restart, stage, help, about, exit and OK commands.
 * Columns 6 and 7 title the stage form and label its field, and 7 also prefixes the stage number
 * drawn on the canvas. Columns 8 to 10 fill the help form and 11 to 14 the about form.
 */
package worker;

class UiStrings {                                                   
  /**
   * Callers use fixed column numbers, so inserting an entry shifts every later label. New text
   * belongs at the end, or each index in use has to change with it. Every lookup in the code reads
   * row 0.
   */
  static final String[][] labels = {                                
    new String[] {                                                  
      /* 0 */ "ReStart",                                              
      /* 1 */ "Stage",                                             
      /* 2 */ "Help",                                              
      /* 3 */ "About",                                              
      /* 4 */ "Exit",                                               
      /* 5 */ "OK",                                                 
      /* 6 */ "Chose :",                                             
      /* 7 */ "Stage:",
      /* 8 */ "Help",                                               
      /* 9 */ "  Sokoban is a classical strategy game. It's easy " +
                "to learn and once you start you can't stop " +
                "playing it. The levels range from easy to " +
                "extremely difficult. The game was invented in " +
                "Japan 1980. The The game is Copyright \u00A9 " +
                "1982 Thinking Rabbit.",                                                                      
      /*10 */ "You are the warehouse keeper and you have " +
                "to push the boxes to their correct positions " +
                "in the warehouse. The boxes can only be " +
                "pushed, never pulled, so you have to be careful " +
                "not to push them into a corner where you can\u2019t " +
                "get them out again. You can only push one box at " +
                "the time.\n \"2\":up\n \"8\":down\n \"4\":left\n\"6\":right", 
      /*11 */ "About",                                               
      /*12 */ "SOKOBAN\n",                                           
      /*13 */ "V1.0\n www.handset-games.example\n",                                
      /*14 */ " \u00A9 2003 COPYRIGHT\n"                                
    }                                                               
  };                                                                
}
