/*
 * LinkedList whose add, removeFirst, size, clear and toString lock on the list itself; methods not
 * overridden here keep LinkedList's behaviour without a lock.
 */
package com.velledex.utilities;

import java.util.LinkedList;
import java.util.List;

public class SynchronizedLinkedList<E> extends LinkedList<E> {
    /**
     * Copying and clearing run under one lock, so no element added between them is lost.
     */
    public synchronized List<E> removeAll() {
        List<E> listCopy = new LinkedList<>(this);
        clear();
        return listCopy;
    }

    @Override
    public synchronized String toString() {
        return super.toString();
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized E removeFirst() {
        return super.removeFirst();
    }

    @Override
    public synchronized boolean add(E e) {
        return super.add(e);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }
}
