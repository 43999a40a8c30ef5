package data;

/**
 * An alphabetical sorting routine for arrays of strings.
 * 
 */
public class StringSorter {
    
    /**
     * Sort the string array into alphabetical order.
     */
    public static void sort(String[] array){
        int last = array.length -1;
        boolean done = false;
        String temp;
        // Bubble sort that repeats passes until one makes no swap. An empty array makes no pass
        // steps, and a null entry throws. The order is String.compareTo, so uppercase sorts before
        // lowercase.
        while(!done){
            done = true;
            for(int i = 0; i < last; i++)
                if(array[i].compareTo(array[i+1]) > 0){
                    done = false;
                    temp = array[i];
                    array[i] = array[i+1];
                    array[i+1] = temp;
                }
            }
        }
}
