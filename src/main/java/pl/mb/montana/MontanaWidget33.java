/*
 * Widget variant that creates the shared info33 once, with density proportion 1.
 */
package pl.mb.montana;

public class MontanaWidget33 extends MontanaWidget
{
	
	
	public MontanaWidget33()
	{
		super();
		
		
		if ( info33==null )
		{
			info33=new MontanaWidget.Info();
			info33.densProp=1;
		}
		
	}

}
