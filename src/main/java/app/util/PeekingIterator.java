/*
 * Wraps an iterator and reads one element ahead, so the next element can be inspected with peek
 * before next returns it. The constructor already takes the first element from the source. hasNext
 * depends on the buffered element being non-null, so iteration ends at the first null the source
 * yields.
 */
package app.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PeekingIterator<T> implements Iterator<T>
{
    private final Iterator<T> source;
    private T nextItem;
    private int returnedCount = 0;
    
    public PeekingIterator(final Iterator<T> src)
    {
        source = src;
        if(source.hasNext())
            nextItem = source.next();
    }

    /**
     * True only after exactly one call to next; the count keeps growing, so it turns false again
     * after a second call.
     */
    public boolean hasReturnedOne()
    {
        return returnedCount == 1;
    }
    
    public T peek()
    {
        if(!hasNext())
            throw new NoSuchElementException("Iterator has no elements left.");
        return nextItem;
    }
    
    @Override
    public boolean hasNext()
    {
        return nextItem != null;
    }

    /**
     * Refills the buffer from the source before returning, so the source is always one element
     * ahead of the caller.
     */
    @Override
    public T next()
    {
        if(!hasNext())
            throw new NoSuchElementException("Iterator has no elements left.");
        final T item = nextItem;
        if(source.hasNext())
            nextItem = source.next();
        else
            nextItem = null;
        returnedCount++;
        return item;
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException();
    }
}
