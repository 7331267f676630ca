/*
 * Generates a maze of rectangular rooms. The world is cut into 96-block square zones, and each
 * zone is split again and again along hash-chosen lines into rooms, with walls on zone edges and
 * split lines and door gaps in those walls. cut walks that split tree for a single column, so
 * shape can build each column on its own. into rebuilds the same tree's leaves for a region, so
 * decorate can furnish whole rooms; both must derive splits and ids identically or the furniture
 * would stop matching the walls. Each room's kind, picked from its id, sets its floor, walls and
 * furnishing, and each zone has its own ceiling height.
 */
package com.taltanex.world.set.layout;

import com.taltanex.lore.Lore;
import com.taltanex.lore.LoreBooks;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.Hash;
import com.taltanex.world.set.Layout;
import com.taltanex.world.set.Papers;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.state.BlockState;

public class WarrenLayout extends Layout
{
	public static final String KIND    = "warren";
	public static final boolean LEVEL = true;

	/**
	 * Zone side length; zones are aligned to multiples of 96 through floorDiv, so negative
	 * coordinates fall into the zone below.
	 */
	private static final int Z     = 96;
	/**
	 * Smallest distance kept between a cut and either edge of the region being split, so a split
	 * is only tried when the long side is at least 2*MIN+2 = 12.
	 */
	private static final int MIN   = 5;
	private final BlockState carpet;
	private final BlockState paper;
	private final BlockState ceiling;
	private final BlockState light;

	private static final int INSIDE = 0, WALL = 1, DOOR = 2;

	public WarrenLayout( SetSpec spec )
	{
		super( spec );
		// Each palette entry falls back to its default when it is not solid or fails the m_155947_
		// check.
		this.carpet = solidOr( this.pal( "floor", Blocks.f_50098_.m_49966_() ), Blocks.f_50098_.m_49966_() );
		this.paper = solidOr( this.pal( "wall", Blocks.f_50291_.m_49966_() ), Blocks.f_50291_.m_49966_() );
		this.ceiling = solidOr( this.pal( "ceiling", Blocks.f_50542_.m_49966_() ), Blocks.f_50542_.m_49966_()
		);
		BlockState base = this.pal( "light", Blocks.f_50386_.m_49966_() );
		// The light must also report m_60791_ above zero, otherwise the default block is used.
		this.light = solid( base ) && base.m_60791_() > 0 && !base.m_155947_() ? base : Blocks.f_50386_.m_49966_();
	}

	private static BlockState solidOr( final BlockState s, final BlockState def )
	{
		return solid( s ) && !s.m_155947_() ? s : def;
	}

	/**
	 * Room height for a whole zone: 4, or 5 when the zone's hash is below 0.3. shape and decorate
	 * both call this, so lamps land in the ceiling layer.
	 */
	private int roomsHeight( final int zx, final int zz )
	{
		return 4 + ( Hash.unit( this.seed, zx, zz, 5 ) < 0.3 ? 1 : 0 );
	}

	/**
	 * One leaf of a zone's split tree. x0 and z0 are the wall lines on its west and north sides,
	 * and x1 and z1 are the next room's wall lines, so the interior runs from x0+1 to x1-1 and
	 * contains treats the bounds as half-open.
	 */
	record Room( int x0, int z0, int x1, int z1, long id )
	{
		boolean contains( final int x, final int z )
		{
			return x >= this.x0 && x < this.x1 && z >= this.z0 && z < this.z1;
		}
	}

	// Classifies a column as INSIDE, WALL or DOOR; for INSIDE the enclosing room goes to leaf[0].
	private int cut( final int x, final int z, final int[] out, final Room[] leaf )
	{
		int zx = floorDiv( x, Z );
		int zz = floorDiv( z, Z );
		int x0 = zx * Z, z0 = zz * Z, x1 = x0 + Z, z1 = z0 + Z;
		// Only the zone's west and north lines are walls here; the east and south lines belong to
		// the next zone. Along them, offsets 10 to 12 of every 24 form a three-wide door, e.g.
		// along = 34 gives 34 % 24 = 10, a door, while the shared corner always stays wall.
		if( x == x0 || z == z0 )
		{
			int along = x == x0 ? z - z0 : x - x0;
			boolean door = along % 24 >= 10 && along % 24 <= 12;
			if( x == x0 && z == z0 ) door = false;
			return door ? DOOR : WALL;
		}

		// Descends from the zone root, keeping only the half that holds (x, z) and rehashing id
		// exactly as into does, so the final bounds and id equal the matching leaf there.
		long id = Hash.mix( this.seed, zx, zz, 9 );
		for( int depth = 0; depth < 12; depth++ )
		{
			int w = x1 - x0, d = z1 - z0;
			// A region stops splitting once its longer side is at most a hashed limit of 6 to 27,
			// or too short to leave MIN+1 on each side of a cut.
			int most = 6 + (int) ( Hash.unit( id, depth, 1, 2 ) * 22 );
			if( Math.max( w, d ) <= most || Math.max( w, d ) < 2 * MIN + 2 ) break;

			boolean alongX = w > d || w == d && Hash.unit( id, 0, 3, 4 ) < 0.5;
			int lo = alongX ? x0 : z0, hi = alongX ? x1 : z1;
			// The cut lands from lo+MIN+1 up to hi-MIN-2; for a fresh 96-wide zone that is lo+6 to
			// lo+89.
			int at = lo + MIN + 1 + (int) ( Hash.unit( id, 5, 6, 7 ) * ( hi - lo - 2 * MIN - 2 ) );
			int v = alongX ? x : z, across = alongX ? z : x;
			int alo = alongX ? z0 : x0, ahi = alongX ? z1 : x1;
			// The column lies on the cut. It holds one door of width 2 or 3, kept at least 2 from
			// the ends, plus a second 2-wide door when span exceeds 14.
			if( v == at )
			{
				int span = ahi - alo - 4;
				int d1 = alo + 2 + (int) ( Hash.unit( id, 8, 9, 10 ) * Math.max( 1, span - 3 ) );
				int wd = 2 + ( Hash.unit( id, 11, 12, 13 ) < 0.4 ? 1 : 0 );
				boolean door = across >= d1 && across < d1 + wd;
				if( span > 14 )
				{
					int d2 = alo + 2 + (int) ( Hash.unit( id, 14, 15, 16 ) * Math.max( 1, span - 3 ) );
					door |= across >= d2 && across < d2 + 2;
				}
				return door ? DOOR : WALL;
			}
			// The cut line becomes x0 or z0 of the upper half, which matches Room's half-open
			// bounds.
			if( v < at )
			{
				if( alongX ) x1 = at;
				else z1 = at;
				id = Hash.mix( id, 1, depth, 17 );
			}
			else
			{
				if( alongX ) x0 = at;
				else z0 = at;
				id = Hash.mix( id, 2, depth, 18 );
			}
		}
		if( leaf != null ) leaf[0] = new Room( x0, z0, x1, z1, id );
		return INSIDE;
	}

	/**
	 * Collects the leaves of one zone's tree that overlap the inclusive box bx0..bx1, bz0..bz1,
	 * starting from the same root id that cut uses.
	 */
	private void rooms( final int zx, final int zz, final int bx0, final int bz0, final int bx1, final int bz1, final List<Room> into )
	{
		this.into( zx * Z, zz * Z, zx * Z + Z, zz * Z + Z, Hash.mix( this.seed, zx, zz, 9 ), 0, bx0, bz0, bx1, bz1, into );
	}

	private void into( final int x0, final int z0, final int x1, final int z1, final long id, final int depth, final int bx0, final int bz0, final int bx1, final int bz1, final List<Room> out )
	{
		// Skips subtrees wholly outside the box; a region covers x0 to x1-1, hence <= on one side
		// and > on the other.
		if( x1 <= bx0 || x0 > bx1 || z1 <= bz0 || z0 > bz1 ) return;
		final int w = x1 - x0, d = z1 - z0;
		int most = 6 + (int) ( Hash.unit( id, depth, 1, 2 ) * 22 );
		// Same stop rule as cut, with the depth limit of 12 checked here instead of by a loop.
		if( depth < 12 && Math.max( w, d ) > most && Math.max( w, d ) >= 2 * MIN + 2 )
		{
			boolean alongX = w > d || w == d && Hash.unit( id, 0, 3, 4 ) < 0.5;
			int lo = alongX ? x0 : z0, hi = alongX ? x1 : z1;
			int at = lo + MIN + 1 + (int) ( Hash.unit( id, 5, 6, 7 ) * ( hi - lo - 2 * MIN - 2 ) );
			if( alongX )
			{
				into( x0, z0, at, z1, Hash.mix( id, 1, depth, 17 ), depth + 1, bx0, bz0, bx1, bz1, out );
				into( at, z0, x1, z1, Hash.mix( id, 2, depth, 18 ), depth + 1, bx0, bz0, bx1, bz1, out );
			}
			else
			{
				into( x0, z0, x1, at, Hash.mix( id, 1, depth, 17 ), depth + 1, bx0, bz0, bx1, bz1, out );
				into( x0, at, x1, z1, Hash.mix( id, 2, depth, 18 ), depth + 1, bx0, bz0, bx1, bz1, out );
			}
		}
		else out.add( new Room( x0, z0, x1, z1, id ) );
	}

	private static final int EMPTY = 0, OFFICE = 1, BATH = 2, STORE = 3, BEDROOM = 4,
		KITCHEN = 5, SERVER = 6, FLOODED = 7, DARK = 8, CHAIRS = 9, PILLARS = 10,
		SITTING = 11;

	/**
	 * Picks one of twelve kinds from the room id. Rooms with a side of 4 or less become EMPTY, as
	 * do PILLARS rooms whose interior area is under 100; a 10 by 12 room has area 9*11 = 99, so it
	 * turns EMPTY.
	 */
	private int kind( final Room r )
	{
		int area = ( r.x1 - r.x0 - 1 ) * ( r.z1 - r.z0 - 1 );
		if( Math.min( r.x1 - r.x0, r.z1 - r.z0 ) <= 4 ) return EMPTY;
		int k = (int) ( Hash.unit( r.id, 21, 22, 23 ) * 12 );
		if( k == PILLARS && area < 100 ) return EMPTY;
		return k;
	}

	private BlockState roomFloor( final int kind, final int x, final int z )
	{
		return switch( kind )
		{
			case BEDROOM, SITTING -> Blocks.f_50741_.m_49966_();
			// Kitchen and bath floors alternate on the parity of x+z to form a checkerboard.
			case KITCHEN -> mod( x + z, 2 ) == 0 ? Blocks.f_50505_.m_49966_() : Blocks.f_50542_.m_49966_();
			case SERVER -> Blocks.f_152555_.m_49966_();
			case DARK -> Blocks.f_50109_.m_49966_();
			case BATH, FLOODED -> mod( x + z, 2 ) == 0 ? Blocks.f_50542_.m_49966_() : Blocks.f_50498_.m_49966_();
			case OFFICE -> Blocks.f_50101_.m_49966_();
			case STORE -> Blocks.f_50470_.m_49966_();
			default -> this.carpet;
		};
	}

	private BlockState roomWall( final int kind )
	{
		return switch( kind )
		{
			case KITCHEN -> Blocks.f_50287_.m_49966_();
			case BATH -> Blocks.f_50287_.m_49966_();
			case DARK -> Blocks.f_50302_.m_49966_();
			case SERVER -> Blocks.f_50497_.m_49966_();
			case STORE -> Blocks.f_50497_.m_49966_();
			case FLOODED -> Blocks.f_50287_.m_49966_();
			case BEDROOM, SITTING -> Blocks.f_50045_.m_49966_();
			default -> this.paper;
		};
	}

	@Override
	protected void shape( final int x, final int z, final BlockState[] col )
	{
		int zx = floorDiv( x, Z ), zz = floorDiv( z, Z );
		Room[] leaf = new Room[1];
		int c = this.cut( x, z, null, leaf );
		int h = this.roomsHeight( zx, zz );

		if( c != INSIDE )
		{
			ground( col, this.paper, this.carpet );
			col[64 + h + 1] = this.ceiling;
			// Door columns stay null from 65 to 67, giving openings three blocks tall; above them
			// the wall runs up to the ceiling.
			for( int y = 65; y <= 64 + h; y++ ) col[y] = c == DOOR && y <= 67 ? null : this.paper;
			return;
		}
		int kind = kind( leaf[0] );
		ground( col, this.roomWall( kind ), this.roomFloor( kind, x, z ) );
		col[64 + h + 1] = this.ceiling;
		// Water replaces the floor only two or more blocks inside the wall lines, leaving a dry
		// strip one block wide along each wall.
		if( kind == FLOODED && x > leaf[0].x0 + 1 && x < leaf[0].x1 - 1 && z > leaf[0].z0 + 1 && z < leaf[0].z1 - 1 )
		{
			col[64] = Blocks.f_49990_.m_49966_();
			col[63] = Blocks.f_50542_.m_49966_();
		}
		// Pillar rooms get a full-height column every 4 blocks, offset 2 from the room's west and
		// north wall lines.
		if( kind == PILLARS && mod( x - leaf[0].x0, 4) == 2 && mod( z - leaf[0].z0, 4 ) == 2 )
			for( int y = 65; y <= 64 + h; y++ ) col[y] = this.paper;
	}

	@Override
	public void decorate( final Deco d )
	{
		// Covers every zone touched by the 16x16 area at d.x0, d.z0. A room spanning several such
		// areas is dressed again for each one, and its Hash-driven choices repeat identically.
		int zx0 = floorDiv( d.x0, Z ), zz0 = floorDiv( d.z0, Z );
		int zx1 = floorDiv( d.x0 + 15, Z ), zz1 = floorDiv( d.z0 + 15, Z );
		for( int zx = zx0; zx <= zx1; zx++ )
		for( int zz = zz0; zz <= zz1; zz++ )
		{
			List<Room> rooms = new ArrayList<>();
			this.rooms( zx, zz, d.x0, d.z0, d.x0 + 15, d.z0 + 15, rooms );
			int h = this.roomsHeight( zx, zz );
			for( Room r : rooms ) this.dress( d, r, h );
		}
	}

	private void dress( final Deco d, final Room r, final int h )
	{
		int kind = this.kind( r );
		int ix0 = r.x0 + 1, iz0 = r.z0 + 1, ix1 = r.x1 - 1, iz1 = r.z1 - 1;
		int w = ix1 - ix0 + 1, dd = iz1 - iz0 + 1;
		// Ceiling lamps sit on a 4-block grid starting one block inside the walls: 75% of spots
		// get one, and 15% of those use flicker(). DARK rooms get none.
		if( kind != DARK )
			for( int x = ix0 + 1; x <= ix1; x += 4 )
			for( int z = iz0 + 1; z <= iz1; z += 4 )
			{
				if( Hash.unit( r.id, x, z, 60 ) < 0.75 )
					d.lamp( x, 64 + h + 1, z, Hash.unit( r.id, x, z, 61 ) < 0.15 ? this.flicker() : this.light );
			}

		// Rooms whose interior is under MIN in either direction get lamps only.
		if( w < MIN || dd < MIN ) return;

		switch( kind )
		{
			case EMPTY -> // now and then a lone chair in the middle
			{
				if( Hash.unit( r.id, 0, 0, 70 ) < 0.15 )
					d.set( ( ix0 + ix1 ) / 2, 65, ( iz0 + iz1 ) / 2, Bits.chair( Blocks.f_50269_, Bits.dir( r.id ) ) );
			}
			case OFFICE -> // writing cells: a lectern with a book, or a slab desk
			{
				// Desks every 3 blocks, each with a north-facing chair just south of it. A lectern
				// with a book appears only where d.writable allows and the 6% lore roll hits;
				// otherwise a slab desk gets one of two blocks on top.
				for( int x = ix0 + 1; x < ix1; x += 3 )
				for( int z = iz0 + 1; z < iz1; z += 3 )
				{
					long s = Lore.seed( r.id, x, z, 0xFF1CEL );
					ItemStack paper = d.writable( x, z ) && Lore.roll( s, 0.06 ) ? Papers.book( Lore.setScope( this.spec.id() ), 0.7, s ) : ItemStack.f_41583_;
					if( !paper.m_41619_() ) LoreBooks.lectern( d.level, new BlockPos( x, 65, z ), Direction.SOUTH, paper );
					else
					{
						d.set( x, 65, z, Bits.topSlab( Blocks.f_50399_ ) );
						d.set( x, 66, z, Hash.unit( r.id, x, z, 62 ) < 0.4 ? Blocks.f_50386_.m_49966_() : Blocks.f_50505_.m_49966_() );
					}
					d.set( x, 65, z + 1, Bits.chair( Blocks.f_50269_, Direction.NORTH ) );
				}
			}
			case STORE -> // filing: containers stacked along the walls
				{
					// Only the first and last interior rows are used, and only where hug finds
					// unbroken wall behind, so no container blocks a door gap.
					for( int x = ix0; x <= ix1; x++ )
					for( int z : new int[]{ iz0, iz1 } )
					{
						if( !this.hug( d, x, z, z == iz0 ? Direction.NORTH : Direction.SOUTH ) )
							continue;
					if( Hash.unit( r.id, x, z, 63 ) < 0.7 )
					{
						d.set( x, 65, z, Hash.unit( r.id, x, z, 64 ) < 0.5 ? Blocks.f_50618_.m_49966_() : Blocks.f_50087_.m_49966_() );
						this.filed( d, r, x, 65, z );
						if( Hash.unit( r.id, x, z, 65 ) < 0.5 )
						{
							d.set( x, 66, z, Blocks.f_50618_.m_49966_() );
							this.filed( d, r, x, 66, z );
						}
					}
				}
				}
			case BEDROOM ->
				{
				d.bed( ix0 + 1, 65, iz0 + 1, Direction.NORTH, Blocks.f_50066_ );
				d.set( ix0 + 2, 65, iz0, Blocks.f_50741_.m_49966_() );
				d.set( ix0 + 2, 66, iz0, Blocks.f_50681_.m_49966_() );
				if( Hash.unit( r.id, 0, 0, 66 ) < 0.3 )
					Bits.sitter( d, ix0 + 1, 65, iz0, Direction.SOUTH );
				}
			case KITCHEN ->
				{
				for( int x = ix0; x <= ix1; x++ )
				{
					if( !this.hug( d, x, iz0, Direction.NORTH ) ) continue;
					d.set( x, 65, iz0, mod( x, 4) == 0 ? Blocks.f_50619_.m_49966_() : Bits.topSlab( Blocks.f_50650_ ) );
				}
				int cx = (ix0 + ix1) / 2, cz = (iz0 + iz1) / 2;
				d.set( cx, 65, cz, Bits.topSlab( Blocks.f_50399_ ) );
				d.set( cx, 66, cz, Blocks.f_152482_.m_49966_().m_61124_( CandleBlock.f_152791_, true ) );
				d.set( cx - 1, 65, cz, Bits.chair( Blocks.f_50269_, Direction.EAST ) );
				d.set( cx + 1, 65, cz, Bits.chair( Blocks.f_50269_, Direction.WEST ) );
				}
			case BATH -> // fixtures along the north and south walls
				{
				for( int x = ix0 + 1; x < ix1; x += 3 )
				{
					if( this.hug( d, x, iz0, Direction.NORTH ) ) d.set( x, 65, iz0, Blocks.f_50256_.m_49966_() );
					if( this.hug( d, x, iz1, Direction.SOUTH ) ) d.set( x, 65, iz1, Blocks.f_152476_.m_49966_() );
				}
				}
			case SERVER -> // machine room: rows of towers between service aisles
				{
				// Towers go on every second x, with aisle rows left wherever z - iz0 is a multiple
				// of 6; 20% use the lit lamp state.
				for( int x = ix0 + 1; x < ix1; x += 2 )
				for( int z = iz0 + 1; z < iz1 - 1; z++ )
				{
					if( mod( z - iz0, 6) == 0) continue;
					Bits.column( d, x, 65, z, 2, Hash.unit( r.id, x, z, 67 ) < 0.2
							? Blocks.f_50261_.m_49966_().m_61124_( RedstoneLampBlock.f_55654_, true ) : Blocks.f_50505_.m_49966_() );
				}
				}
			case DARK -> // unlit room: two fixtures under the ceiling and sometimes a figure
				{
				d.setIfAir( ix0, 64 + h, iz0, Blocks.f_50033_.m_49966_() );
				d.setIfAir( ix1, 64 + h, iz1, Blocks.f_50033_.m_49966_() );
				if( Hash.unit( r.id, 0, 0, 68 ) < 0.25 )
					Bits.figure( d, (ix0 + ix1) / 2, 65, (iz0 + iz1) / 2, Direction.NORTH, d.random );
				}
			case CHAIRS -> // rows of chairs, all facing north
				{
				// Rows every second z, starting two in from the north wall line, with the west and
				// east interior columns left free.
				for( int x = ix0 + 1; x < ix1; x++ )
				for( int z = iz0 + 2; z < iz1; z += 2 )
					d.set( x, 65, z, Bits.chair( Blocks.f_50373_, Direction.NORTH ) );
				}
			case SITTING ->
				{
				// Three chairs near the south wall face three blocks set two rows in from the
				// north wall line, and a centred pair stands against the north wall when hug
				// allows.
				int cx = (ix0 + ix1) / 2;
				for( int x = cx - 1; x <= cx + 1; x++ )
				{
					d.set( x, 65, iz1 - 1, Bits.chair( Blocks.f_50269_, Direction.NORTH ) );
					d.set( x, 65, iz0 + 2, Blocks.f_50343_.m_49966_() );
				}
				if( this.hug( d, cx, iz0, Direction.NORTH ) )
				{
					d.set( cx, 65, iz0, Blocks.f_50505_.m_49966_() );
					d.set( cx, 66, iz0, Hash.unit( r.id, 0, 0, 69 ) < 0.6 ? Blocks.f_50386_.m_49966_() : Blocks.f_50505_.m_49966_() );
				}
				}
		}
	}

	/**
	 * A block gets a 20% chance of a lore book, and only when the area is writable and the block
	 * at (x, y, z) is the type tested here, so the other container choice never gets one.
	 */
	private void filed( final Deco d, final Room r, final int x, final int y, final int z )
	{
		if( !d.writable( x, z ) ) return;
		if( !d.get( x, y, z ).m_60713_( Blocks.f_50618_ ) ) return;
		long s = Lore.seed( r.id, x, y, z, 0xF11EL );
		if( !Lore.roll( s, 0.2 ) ) return;
		ItemStack paper = Papers.book( Lore.setScope( this.spec.id() ), 0.7, s );
		if( !paper.m_41619_() ) LoreBooks.putIn( d.level, new BlockPos( x, y, z ), s, paper );
	}

	/**
	 * True when the three columns behind (x, z) in the wall direction are all WALL: the one
	 * directly behind and one on each side, stepped along wall.m_122427_(). A DOOR or interior
	 * column among them fails.
	 */
	private boolean hug( final Deco d, final int x, final int z, final Direction wall )
	{
		int wx = x + wall.m_122429_(), wz = z + wall.m_122431_();
		Direction along = wall.m_122427_();
		for( int k = -1; k <= 1; k++ )
			if( !this.isWall( wx + along.m_122429_() * k, wz + along.m_122431_() * k ) ) return false;
		return true;
	}

	public boolean isWall( final int x, final int z )
	{
		return this.cut( x, z, null, null ) == WALL;
	}

	@Override
	public BlockPos anchor( final int x, final int z )
	{
		// Searches square rings of radius 0 to 7 and returns the first interior column at y 65. If
		// all 225 columns are wall or door, it returns (x, 65, z) unchanged.
		for( int r = 0; r < 8; r++ )
		for( int dx = -r; dx <= r; dx++ )
		for( int dz = -r; dz <= r; dz++ )
		{
			if( Math.max( Math.abs( dx ), Math.abs( dz ) ) != r ) continue;
			if( !this.isWall( x + dx, z + dz ) && this.cut( x + dx, z + dz, null, null ) != DOOR )
				return new BlockPos( x + dx, 65, z + dz );
		}
		return new BlockPos( x, 65, z );
	}
}
