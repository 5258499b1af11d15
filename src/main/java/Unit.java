import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * A node in a graph; pathIds index the shared static units array.
 */
public final class Unit {

	public int posX; 	// x
	public int posY; 	// y
	/**
	 * indices of the neighbouring units in the units array
	 */
	private short[] pathIds;
	/**
	 * previously picked target
	 */
	private Unit target;
	/**
	 * sprite whose direction is preferred when picking a target
	 */
	public Sprite anchor;
	
	public static Unit[] units;
	
	public int distWeight = 20; // weights of various criteria
	public int randWeight = 80;
	
	private static final Random random = new Random(System.currentTimeMillis());

	/**
	 * restores unit from a stream
	 */
	public final void load( DataInputStream file ) throws IOException {
		// read coordinates
		posX = file.readShort();
		posY = file.readShort();
		
		// read list of target indices
		pathIds =  new short[ file.readShort() ];
		{
			for ( short j = 0; j < pathIds.length; j++ )
				pathIds[ j ] = file.readShort();	
		}		
		
		// read parameters
		for ( short num_params = file.readShort(); --num_params >= 0; )
			switch ( file.readByte() ) {
				case 0:
					distWeight = file.readByte();
					break;
					
				case 1:
					randWeight = file.readByte();
					break;
			}
	} 

	/**
	 * Weighing the direction towards the anchor and some randomness, picks
	 * the next target among the neighbouring units.
	 * 
	 * @param actor
	 *            sprite that is sent towards the picked target
	 * @param targetPlayer
	 *            unit that, like the previous target, gets only half of the
	 *            random weight
	 * @return picked target
	 */
	public final Unit pickTarget( Sprite actor, Unit targetPlayer ) {
		// temporary setting for distance and angle estimation
		actor.x = posX;
		// The actor stays at this unit's position after the call.
		actor.y = posY;
		
		Unit bestTarget = null;
		int bestLuck = -1;
		int bestDirection = 0;

		// The anchor counts only for a Shooter near it.
		final boolean lookingViaAnchor = anchor != null && actor instanceof Shooter && ( ( Shooter ) actor ).isNear( anchor.x, anchor.y );
		
		int anchorDir = 0;
		if ( lookingViaAnchor )
			anchorDir = Sprite.getDirectionFromVector( anchor.x - posX, anchor.y - posY );
		
		for ( int j = pathIds.length - 1; j >= 0; --j ) {
			int luck = 0;
			final Unit targetObject = units[ pathIds[ j ] ];
			
			final int maxAngleFrom0 = 4;

			// direction from this unit to the candidate
			final int direction = Sprite.getDirectionFromVector( targetObject.posX - posX, targetObject.posY - posY );
			
			if ( lookingViaAnchor ) {
				// we should move in the anchor's direction
				int angleDiff = Math.abs( anchorDir - direction );
				// Eight directions wrap, so a difference of 6 counts as 2; with distWeight 20, 0
				// scores 2000 and 4 scores 0.
				if ( angleDiff > maxAngleFrom0 ) angleDiff = 8 - angleDiff;
				luck = distWeight * ( 100 - 100 * angleDiff / maxAngleFrom0 );
			}
			
			// the previous target and targetPlayer get only half of the random weight
			final int pathLuck = target == targetObject || targetPlayer == targetObject ? randWeight * Math.abs( random.nextInt() % 100 ) / 2 : randWeight * Math.abs( random.nextInt() % 100 );

			luck += pathLuck;
			
			// bestLuck starts at -1, so the first candidate always wins; ties keep the earlier
			// one, and no neighbours leave the target null.
			if ( luck > bestLuck ) {
				bestLuck = luck;
				bestTarget = targetObject;
				bestDirection = direction;
			}
		}
		
		// remember the target for the next pick
		target = bestTarget;
				
		actor.setVelocityDirection( bestDirection, 0, actor.maxSpeed );
		
		if ( actor instanceof Shooter ) ( ( Shooter ) actor ).estimateArrival( bestTarget, bestDirection, actor.maxSpeed );
		
		return bestTarget;
	}


} // end of class Unit
