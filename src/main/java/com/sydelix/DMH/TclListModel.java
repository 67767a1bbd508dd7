/*
 * Backs a Swing list or combo box with a TclList in place of DefaultListModel's own storage: the
 * element methods shown read or edit tclList and then fire the matching added, removed or changed
 * event. Object-based methods store element.toString() and rethrow TclList's checked exceptions as
 * RuntimeException, while getElementAt and getSize return null and 0 when parsing fails.
 */
package com.sydelix.DMH;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.ListModel;

/**
 * presents a TCL list as a Swing ListModel
 * 
 */

public class TclListModel extends DefaultListModel implements ListModel, ComboBoxModel, Serializable, Cloneable {

    private static final long serialVersionUID = 1L;
    TclList tclList;
    /**
     * Set by setSelectedItem without any check against the list and without any event.
     */
    Object SelectedItem;

    public TclListModel()
    {
	tclList = new TclList();
	SelectedItem = null;
    }

    public TclListModel(String string)
    {
	tclList = new TclList(string);
	SelectedItem = null;
    }

    public Object getElementAt(int index) 
    {
        // ListModel.getElementAt cannot throw checked exceptions, so a parse failure gives null;
        // an index past the end gives the empty string from TclList.lindex.
        try {return tclList.lindex(index);}
        catch(Exception e)
        {
            return null;
        }
    }
	
		/* (non-Javadoc)
		 * @see javax.swing.ListModel#getSize()
		 */
    public int getSize()
    {
        try {return tclList.llength();}
        catch(Exception e)
        {
            return 0;
        }
    }

		/* (non-Javadoc)
		 * @see javax.swing.ComboBoxModel#setSelectedItem(java.lang.Object)
		 */
    public void setSelectedItem(Object anItem) 
    {
        SelectedItem = anItem;
    }
	
		/* (non-Javadoc)
		 * @see javax.swing.ComboBoxModel#getSelectedItem()
		 */
    public Object getSelectedItem() 
    {
        return SelectedItem;
    }

    public synchronized String join()
    {
        return tclList.join();
    }
    
    public synchronized void lappend(String value) throws Exception
    {
        tclList.lappend(value);
        // The appended element is last, so its index is the new size minus one; the event fires
        // only after the list has changed.
        int pos = getSize() - 1;
        fireIntervalAdded(this, pos, pos);
    }
    
    public synchronized String lindex(int ii)	throws Exception
    {
        return tclList.lindex(ii);
    }
    
    public synchronized void linsert(String value, int pos) throws Exception
    {
        tclList.linsert(value, pos);
        fireIntervalAdded(this, pos, pos);
    }
    
    public synchronized int llength() throws Exception
    {
        return tclList.llength();
    }
    
    public synchronized Object remove(int ii)
    {
        // Read first so it can be returned; a bad index gives the empty string here, then a
        // RuntimeException wrapping the ArrayIndexOutOfBoundsException from the removal.
        Object oldValue = getElementAt(ii);
        try 
        {
            tclList.remove(ii);
            fireIntervalRemoved(this, ii, ii);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        return oldValue;
    }
    
    public synchronized void replace(int ii, String new_value) throws Exception
    {
        tclList.replace(ii, new_value);
        fireContentsChanged(this, ii, ii);
    }
    
    public synchronized String [] split() throws Exception
    {
        return tclList.split();
    }
    
    public synchronized String toString()
    {
        return tclList.toString();
    }
    
    /* (non-Javadoc)
		 * @see java.util.Vector#add(int, java.lang.Object)
		 */
    public void add(int index, Object element)
    {
        try
        {
            // Only the text form is stored: adding the Integer 5 keeps "5", and get then returns a
            // String.
            linsert(element.toString(), index);
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

		/* (non-Javadoc)
		 * @see java.util.Vector#addElement(java.lang.Object)
		 */
    public void addElement(Object element)
    {
        try
        {
            lappend(element.toString());
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

		/* (non-Javadoc)
		 * @see java.util.Vector#elementAt(int)
		 */
    public Object elementAt(int index)
    {
        return getElementAt(index);
    }

		/* (non-Javadoc)
		 * @see java.util.Vector#get(int)
		 */
    public Object get(int index)
    {
        return getElementAt(index);
    }

		/* (non-Javadoc)
		 * @see java.util.Vector#isEmpty()
		 */
    public boolean isEmpty()
    {
        return getSize() <= 0;
    }

		/* (non-Javadoc)
		 * @see java.util.Vector#set(int, java.lang.Object)
		 */
    public Object set(int index, Object element)
    {
        Object oldObject = getElementAt(index);
        try
        {
            replace(index, element.toString());
        }
        catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        return oldObject; 
    }

		/* (non-Javadoc)
		 * @see java.util.Vector#size()
		 */
    public int size()
    {
        return getSize();
    }

		/* (non-Javadoc)
		 * the javax.swing.DefaultListModel methods below work on the
		 * Tcl list, not on the inherited store, which stays empty
		 */
    public void clear()
    {
        int size = getSize();
        // A fresh TclList drops everything at once; the removal event spans old indexes 0 to size
        // - 1 and is not fired for a list that was already empty.
        tclList = new TclList();
        if (size > 0)
            fireIntervalRemoved(this, 0, size - 1);
    }

    public void removeAllElements()
    {
        clear();
    }

    public int indexOf(Object elem)
    {
        return indexOf(elem, 0);
    }

    public int indexOf(Object elem, int index)
    {
        // Matching uses equals against the stored strings, so after addElement(5) indexOf(5) is
        // still -1 while indexOf("5") finds it.
        for (int ii = index; ii < getSize(); ii++)
            if (getElementAt(ii).equals(elem))
                return ii;
        return -1;
    }

    public int lastIndexOf(Object elem)
    {
        // On an empty list the start index is -1, so the loop never runs and -1 comes back.
        return lastIndexOf(elem, getSize() - 1);
    }

    public int lastIndexOf(Object elem, int index)
    {
        for (int ii = index; ii >= 0; ii--)
            if (getElementAt(ii).equals(elem))
                return ii;
        return -1;
    }

    public boolean contains(Object elem)
    {
        return indexOf(elem) >= 0;
    }

    public Object firstElement()
    {
        return getElementAt(0);
    }

    public Object lastElement()
    {
        // On an empty list this asks for index -1 and, like firstElement, gets the empty string
        // rather than an exception.
        return getElementAt(getSize() - 1);
    }

    public Object[] toArray()
    {
        Object r[] = new Object[getSize()];
        for (int ii = 0; ii < r.length; ii++)
            r[ii] = getElementAt(ii);
        return r;
    }

    public void copyInto(Object anArray[])
    {
        Object r[] = toArray();
        System.arraycopy(r, 0, anArray, 0, r.length);
    }

    public Enumeration elements()
    {
        return Collections.enumeration(Arrays.asList(toArray()));
    }

    public void insertElementAt(Object obj, int index)
    {
        add(index, obj);
    }

    public void removeElementAt(int index)
    {
        remove(index);
    }

    public void setElementAt(Object obj, int index)
    {
        set(index, obj);
    }

    public boolean removeElement(Object obj)
    {
        int ii = indexOf(obj);
        if (ii >= 0)
            remove(ii);
        return ii >= 0;
    }

    public void removeRange(int fromIndex, int toIndex)
    {
        // Both ends are inclusive, and removal runs from the top down so lower indexes stay put:
        // removeRange(1, 2) on a b c d leaves a d.
        for (int ii = toIndex; ii >= fromIndex; ii--)
            remove(ii);
    }

    public void setSize(int newSize)
    {
        // Shrinks from the end and grows with empty-string elements, firing one event per element.
        while (getSize() > newSize)
            remove(getSize() - 1);
        while (getSize() < newSize)
            addElement("");
    }

    public void addAll(Collection c)
    {
        for (Object obj : c)
            addElement(obj);
    }

    public void addAll(int index, Collection c)
    {
        // index++ keeps the collection's order: adding x, y at 1 to a b gives a x y b.
        for (Object obj : c)
            add(index++, obj);
    }
}
