/**
 * Constructs a 2D component with a null connection string and nothing else.
 */
public class OPU2D extends TyphoonComponent2D
{
	private static final long serialVersionUID = 1L;

	public OPU2D()
	{
		super(null);		
	}	
	
}
