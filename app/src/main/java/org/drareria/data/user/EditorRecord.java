package org.drareria.data.user;

import java.awt.Component;

import org.drareria.basic.BasicException;

/**
 * The form of a list screen that shows and edits one row.
 *
 * @param <T> the row class
 */
public interface EditorRecord<T> {

    public Component getComponent();

    /** no row: the form is blank */
    public void writeValueEOF();

    /** a new row: the form is blank and can be filled in */
    public void writeValueInsert();

    /** the row shown read-only, as it will be deleted */
    public void writeValueDelete(T value);

    /** the row shown to be edited */
    public void writeValueEdit(T value);

    /**
     * @return a new row from the form, or null if the form does not make one
     */
    public T createValue() throws BasicException;

    /**
     * Writes the form into the row.
     *
     * @return false if the form is not valid and the row is not to be saved
     */
    public boolean writeValueUpdate(T value) throws BasicException;
}
