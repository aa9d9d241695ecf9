public class Cell
 {
   /**
    * A special segment of a chart: column is its start time, row its length, filled marks it set.
    */
   int column;
   int row;
   boolean filled;
}
