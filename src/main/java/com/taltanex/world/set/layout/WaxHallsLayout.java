/*
 * Supplies materials and per-bay dressing to PillarHall: wax patches on the floor at bay corners,
 * pillars mixing two blocks, a palette ceiling, and a hash-chosen centrepiece per bay.
 */
package com.taltanex.world.set.layout;

import com.taltanex.world.hub.Stagecraft;
import com.taltanex.world.set.Deco;
import com.taltanex.world.set.SetSpec;
import com.taltanex.world.set.layout.kit.Bits;
import com.taltanex.world.set.layout.kit.PillarHall;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Pillared halls: candle-lit bay corners, figures on pedestals and hung blocks. */
public class WaxHallsLayout extends PillarHall
{
	public static final String KIND = "wax_halls";
	public static final boolean LEVEL = true;

	private final BlockState wax   = Blocks.f_50720_.m_49966_();
	private final BlockState wax2 = Blocks.f_50287_.m_49966_();
	private final BlockState floor   = this.pal( "floor", Blocks.f_50471_.m_49966_() );
	private final BlockState ceiling = this.pal( "ceiling", Blocks.f_50745_.m_49966_() );

	public WaxHallsLayout( final SetSpec spec )
	{
		super( spec, 8, 6, 2 );
	}

	@Override
	protected BlockState floor( final int x, final int z )
	{
		// px and pz are the position within a bay, and wax covers the corner where both are small;
		// with thick = 2 that is every px, pz in 0..3 except (3, 3).
		int px = mod( x, this.bay), pz = mod( z, this.bay);
		boolean puddle = px <= this.thick && pz <= this.thick + 1 || px <= this.thick + 1 && pz <= this.thick;
		return puddle ? this.wax : this.floor;
	}

	@Override
	protected BlockState pillar( final int x, final int y, final int z )
	{
		// Each pillar block takes wax2 at 40% odds, hashed on x and a mix of y and z so stacked
		// blocks vary.
		return unit( x, y * 3 + z, 2 ) < 0.4 ? this.wax2 : this.wax;
	}

	@Override
	protected BlockState ceiling( final int x, final int z )
	{
		return ceiling;
	}

	@Override
	protected void bay( final Deco d, final int bx, final int bz, final int x0, final int z0, final int size )
	{
		// lit candles beside the bay corner
		d.setIfAir( x0, 65, z0 - 1, Blocks.f_152482_.m_49966_().m_61124_( CandleBlock.f_152791_, true ).m_61124_( CandleBlock.f_152790_, 4 ) );
		d.setIfAir( x0 - 1, 65, z0, Blocks.f_152483_.m_49966_().m_61124_( CandleBlock.f_152791_, true ).m_61124_( CandleBlock.f_152790_, 2 ) );
		// some bays get a figure on a pedestal, others a hung block
		double roll = unit( bx, bz, 3 );
		int x = x0 + size / 2, z = z0 + size / 2;
		if( roll < 0.45 )
		{
			d.set( x, 65, z, Blocks.f_50472_.m_49966_() );
			Bits.figure( d, x, 66, z, Bits.dir( bx * 7L + bz ), d.random );
		}
		else if( roll < 0.6 ) Bits.hang( d, x, 64 + this.height, z, 2, Blocks.f_50681_.m_49966_() );
	}

	@Override
	public boolean landmark( final Stagecraft s )
	{
		// Builds a box with four posts and a lintel in front of its z = 0 face, a candle on every
		// second block of the lintel, and a door at the origin.
		BlockState block = Blocks.f_50720_.m_49966_();
		s.box( -5, 0, -6, 5, 5, 0, Blocks.f_50287_.m_49966_() );
		for( int ax : new int[]{ -4, -2, 2, 4 } )
		{
			s.fill( ax, 0, 1, ax, 4, 1, block );
			s.put( ax, 0, 2, block );
		}
		s.fill( -5, 5, 1, 5, 5, 1, block );
		for( int ax = -5; ax <= 5; ax += 2 )
			s.put( ax, 6, 1, Blocks.f_152482_.m_49966_().m_61124_( CandleBlock.f_152791_, true ) );
		s.door( 0, 0, 0 );
		return true;
	}
}
