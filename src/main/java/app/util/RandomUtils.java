/*
 * Returns a random int between the two bounds, both included, in either order. For min 3 and max
 * 5, Math.random() * 3 + 3 lies in [3, 6), and floor gives 3, 4 or 5; swapped bounds recurse once
 * with the order corrected.
 */
package app.util;

public class RandomUtils
{
    public static int randomInRange(int min, final int max)
    {
        if(min > max)
            return randomInRange(max, min);
        return (int) Math.floor(Math.random() * (max + 1 - min) + min);
    }
}
