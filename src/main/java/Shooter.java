import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

public final class Shooter extends Sprite
{
	private int throttle;
	
	/** Chance factor for firing at a target in line. */
	public int accuracy = 50;
	
	private int cooldown;
	private final Random random = new Random( System.currentTimeMillis() );
	
	/** Shot templates, shared by all shooter objects. */	
	public static Sprite[][] spriteTemplates;
	public TileMap collider;
	
	/**
	 * Quantidade de disparos possiveis. Valores negativos podem ser utilizados para disparos sem limite. */
	public byte ammo = -1;
	
	/**
	 * Campo reservado para o indice do template de sprite que este sprite pode disparar. */
	public short weapon = 0;
	
	/**
	 * Indice do waypoint inicial. */
	private short startWaypoint = -1;
		
	public int reloadMs = 5000;
		
	/**
	 * Distance used by isNear. */
	public int range = 20;
	
	/**
	 * Range at which the sprite will detect a target. */
	public int detectRange = 0;
	
	/**
	 * Bit flags for the directions in which this sprite may fire: 1 up, 2 down, 4 left, 8 right. */
	public int tactics = 12;
	
	public int lastFireTime;

	public Unit previousPoint, nextPoint;
	public Shooter target;
	private int stepsLeft;	
	
	private static final Random sharedRandom = new Random( System.currentTimeMillis() );
	
	/** wandering territory. */
	public int wanderRange = -1;
	
	public Sprite lastShot;
	
	
	public final void readAttributes( DataInputStream input ) throws IOException
	{
		final short length = input.readShort();
		
		for ( short j = 0 ; j < length ; ++j ) {
			final byte id = input.readByte();
				
			switch ( id ) {
				case 0:
					hitPoints = input.readByte();
				break;
				// Attribute records are an id byte and a value. Unknown ids read nothing and leave
				// the stream out of step.
				case 1: // ammo
					ammo = input.readByte();
				break;
				case 3:
					tactics = input.readByte();
				break;
				case 4: // waypoint index
					startWaypoint = input.readShort();
				break;
				case 5:
					detectRange = input.readShort();
				break;
				case 6:
					range = input.readShort();
				break;
				case 7:
					accuracy = input.readByte();
				break;
				case 8:
					weapon = input.readShort();
				break;
				case 13:
					// Stored in tenths of a second, so 50 gives 5000 ms.
					reloadMs = input.readByte() * 100;
				break;
				case 14:
					wanderRange = input.readByte();
				break;
			} // fim switch
		}
		
		super.readAttributes( input );
	}
	
	
	public final void attachToPath( Unit[] waypoints )
	{
		reset();
		
		// A waypoint index puts the sprite on that waypoint and takes the path, which wins over
		// wandering.
		if ( waypoints != null && startWaypoint >= 0 ) {
			nextPoint = waypoints[ startWaypoint ];
			stepsLeft = 1;	
			x = nextPoint.posX;
			y = nextPoint.posY;
		} else if ( wanderRange > 0 ) {
			wander();
		}
	}
	
	
	public final boolean isNear( int x, int y )
	{
		return Math.abs( x - this.x ) < range && Math.abs( y - this.y ) < range;
	}

	
	public final Sprite fire( int direction )
	{
		// Shots come from a pool of hidden template sprites. If all are in use the shot is
		// skipped.
		final Sprite shot = Sprite.findHidden( spriteTemplates[ weapon ] );
		
		if (shot == null)
			return null;
		
		// A negative ammo is never decremented, so it means unlimited shots.
		if ((ammo != 0) && (GameEngine.currentTime - lastFireTime > reloadMs)) {
			shot.reset();
			shot.x = x;
			shot.y = y;
			shot.dx = shot.dy = 0;

			if (direction == 1) { // right
				shot.x += getBoundRight();
				shot.dx += shot.maxSpeed;
			} else if (direction == 3) { // left
				shot.x -= getBoundLeft();
				shot.dx -= shot.maxSpeed;
			} else if (direction == 0) { // up
				shot.y -= getBoundBottom();
				shot.dy -= shot.maxSpeed;
			} else if (direction == 2) { // down
				shot.y += getBoundTop();
				shot.dy += shot.maxSpeed;
			}
			
			shot.setVisible( true );
			shot.userData = this;
			shot.age = 0;
			shot.restartFrom(1);
			shot.startAnimation();
			lastFireTime = GameEngine.currentTime;
			if (ammo > 0)
				--ammo;

			lastShot = shot;
			return shot;
		}
		return null;
	}
	
	
	public final boolean isActive()
	{
		return hitPoints != 0;
	}
	
	
	public final void wander()
	{		
		if ( script == null )
		{
			script = new byte[ 3 ];
			loopLimit = 1;
		}
		
		y = startY;

		final int frames = 5 + Math.abs( sharedRandom.nextInt() ) % 3;
		int dx = 1;
		// maxSpeed must be at least 2, or the modulo divides by zero.
		final int dy = 1 + Math.abs( sharedRandom.nextInt() ) % (maxSpeed - 1);
		
		// mantem o sentido horizontal atual.
		if ( this.dx < 0 )
			dx = -dx;

		final int xAux = x - startX;
		// Shift has lower precedence than minus: range 20 and 6 frames give (20 - 6) * 2 = 28.
		int wanderRange = this.wanderRange - frames << 1;
		
		if ( xAux > wanderRange && dx > 0 || xAux < -wanderRange && dx < 0 )
			dx = -dx;

		this.dx = dx;
		this.dy = -dy;
		
		script [ 0 ] = (byte) frames;
		script [ 1 ] = (byte) dx;
		script [ 2 ] = (byte) dy;
		
		scriptIndex = 0;
		scriptTick = 0;
	}
	
	
	public final void update()
	{	
		if (!playing)
			return;
		
		// While cooldown counts down after a shot the sprite stays frozen. When it reaches 0 the
		// forced facing is cleared.
		if (--cooldown > 0)
			return;
		else if (cooldown == 0)
			forcedDirection = -1;
		
		if (wanderRange > 0) {
			if (Math.abs( y - startY) < (maxSpeed >> 1))
				wander();
		}
		
		super.update();

		// enemy has passed its previous target points?
		boolean reachedPoint = false;
		
		// At the end of a leg, the next waypoint is picked and firing waits one update; a leg
		// estimated at no steps ends on its first update.
		if (nextPoint != null && --stepsLeft <= 0) {
			previousPoint = nextPoint;
			nextPoint = nextPoint.pickTarget(this, previousPoint);

			reachedPoint = true;
		}
		
		// Firing is checked only every 5th update and only after reloadMs has passed.
		if (target == null || reachedPoint || throttle++ % 5 != 0 || GameEngine.currentTime - lastFireTime <= reloadMs)
			return;
		
		final int deltaX = target.x - x;
		final int deltaY = target.y - y;

		final int dxAbs = Math.abs(deltaX);
		final int dyAbs = Math.abs(deltaY);
		
		// Closer targets raise the hit chance: detectRange 100 at distance 40 gives 60 + 20 = 80.
		// detectRange must not be 0.
		int diff = detectRange - Math.max(dxAbs, dyAbs);
		diff = 100 * diff / detectRange;
		
		final int RANGE_FACTOR = 20;
		
		diff += RANGE_FACTOR;
		
		// verificar se: sprite possui linha de visao para o personagem e vice versa no eixo do shooter.
		if ((tactics & 8) == 0 && (tactics & 4) == 0 || dxAbs >= detectRange || dyAbs >= target.frameHeight) {
			if (
				((tactics & 1) != 0 || (tactics & 2) != 0) &&

				dyAbs < detectRange &&
				dxAbs < target.frameWidth &&
				Math.abs(random.nextInt() % 100) < (accuracy >> 1) + (diff >> 1)
			) {
				if ((tactics & 2) != 0 && (deltaY >= 0)) {
					if (collider.raycast(
						x,
						y + getBoundTop() + 6,
						x,
						target.y, true
					) == 0)
						fire(2);
				} else if (

					(tactics & 1) != 0 && deltaY < 0 &&

					collider.raycast(
						x,
						target.y,
						x,
						y - getBoundBottom() - 6, true
					) == 0
				) {
					fire(0);
				}
			}
		} else if (Math.abs(random.nextInt() % 100) < (accuracy >> 1) + (diff >> 1)) {
			if ((tactics & 8) != 0 && (deltaX >= 0)) {
				if (collider.raycast(
					x + getBoundLeft() + 6, y,
					target.x, y, true
				) == 0)
					aimAndFire(1);
			} else if (

				(tactics & 4) != 0 && deltaX < 0 &&

				collider.raycast(
					target.x,
					y,
					x - getBoundRight() - 6, y, true
				) == 0
			) {
				aimAndFire(3);
			}
		}
	}
	
	
	public final void aimAndFire( int direction )
	{
		if ( animationType > 1 && super.direction != direction ) // Faz o sprite "olhar" para onde ele ira atirar.
			forcedDirection = direction;
			
		if ( fire( direction ) != null )
		{
			cooldown = 5;
		}
	}
	
	
	public final void estimateArrival(Unit nextTarget, int direction, int speed)
	{
		final int axis = Sprite.getStepX(direction);

		if (axis != 0)
			stepsLeft = Math.abs(((nextTarget.posX - x) / (speed * axis)));
		else
			stepsLeft = Math.abs(((nextTarget.posY - y) / (speed * Sprite.getStepY(direction))));
	}
	
}
