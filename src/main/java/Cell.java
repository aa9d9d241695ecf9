public class Cell
 {
   /**
    * A special segment of a chart: its start and length in chart units; filled marks it set.
    */
   int start;
   int length;
   boolean filled;
}
