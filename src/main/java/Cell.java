public class Cell
 {
   /**
    * Plain grid position with a filled flag and no behavior.
    */
   int column;
   int row;
   boolean filled;
}
