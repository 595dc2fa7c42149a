package com.calravio.webtop.server.util;

/**
 * Position is based on Point to use a certain position in a row or
 * column oriented system. 
 * 
 */
public class Position extends Point {

	/**
	 * Constructors are private, so instances come only from the static factories.
	 */
	private Position( int a_x, int a_y ) {
		super( a_x, a_y );
	}
	
	private Position( String a_s ) {
		super( a_s );
	}
	
	/**
	 * Generator to create a position based on an x and y coordinate
	 * 
	 * @param a_x The x value of the position
	 * @param a_y The y value of the position
	 */
	public static Position createXY( int a_x, int a_y ) {
		return new Position(a_x, a_y);
	}
	
	/**
	 * Generator to create a position based off the row and column in a string
	 * format y,x
	 * 
	 * @param a_s The location in y,x (row, column) format
	 */
	public static Position createRC( String a_s ) {
		// a_s is "row,column", the same order as createRC(int, int).
		return new Position(a_s);
	}
	
	/**
	 * Generator to create a position based off the row and column as integers
	 */
	public static Position createRC( int a_row, int a_column ) {
		// Row is y and column is x, so createRC(3, 7) equals createXY(7, 3).
		return new Position( a_column, a_row );
	}
	
	/* Makes the original accessors public */
	
    public int getX()
    {
        return super.getX();
    }
    
    public int getY()
    {
        return super.getY();
    }
    
    /* Provides accessors to a row and column perspective */
    
    public int getRow()
    {
    	return this.getY();
    }
    
    public int getColumn()
    {
    	return this.getX();
    }
    	
    /**
     * Adds a changing point to this one
     * 
     * @param a_point The Point to add to this Position
     */
    public Position add( Point a_point ) {
    	int x = this.getX() + a_point.getX();
    	int y = this.getY() + a_point.getY();
    	
    	// Returns a new Position and leaves this one unchanged; (1,2) plus (3,4) gives (4,6). Sums
    	// use plain int arithmetic, which wraps on overflow.
    	return createXY(x,y);
    }
}
