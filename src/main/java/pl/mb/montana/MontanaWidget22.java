/*
 * Widget variant that creates the shared info22 once, with density proportion 2/3.
 */
package pl.mb.montana;

public class MontanaWidget22 extends MontanaWidget
{
	
	
	public MontanaWidget22()
	{
		super();
		
		if ( info22==null )
		{	
			info22=new MontanaWidget.Info();
			info22.densProp=2.0f/3.0f;
		}		
	}

}
