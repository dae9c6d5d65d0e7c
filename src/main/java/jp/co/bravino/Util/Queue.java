/*
 * Bounded first-in first-out queue backed by an ArrayList. queueEnqueue appends and, once a
 * positive maxLength is reached, first drops the oldest item. queueDequeue removes from the front.
 */
package jp.co.bravino.Util;

import java.util.ArrayList;
import java.util.List;

public class Queue<T> {

    private List<T> list = new ArrayList<T>();
    private int maxLength;
    
    public Queue(int size){
        maxLength = size;
    }
    
    public void queueEnqueue(T data) {
        
        // A maxLength of 0 or less means unbounded. For example, with maxLength 3 holding [a, b,
        // c], enqueueing d gives [b, c, d].
        if(maxLength > 0){
            if(list.size() == maxLength){
                
                try {
                    list.remove(0);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        list.add(data);
        
    }

    public T queueDequeue() {
        T entity = null;
        // An empty queue yields null, which a caller cannot tell apart from a stored null element.
        if (list.size() < 1) {
            return null;
        }
        try {
            entity = list.remove(0);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return entity;
    }
    
    public int queueLength(){
        return list.size();
    }
    
    public boolean queueIsEmpty(){
        
        // The list is created at construction and never reassigned, so only the size check decides
        // the result.
        if(list == null || list.size() < 1){
            return true;
        }
        else{
            return false;
        }
        
    }
    
    public void queueClear(){
        if(list != null){
            list.clear();
        }
    }
    
}
