/*
 * Unchecked exception that carries only a message string.
 */
package com.ralvetia.android.lib.db;

public class NoTableMappingFoundException
        extends RuntimeException
{
    private static final long serialVersionUID = 7066426467222245080L;

    public NoTableMappingFoundException(String message)
    {
        super(message);
    }
}
