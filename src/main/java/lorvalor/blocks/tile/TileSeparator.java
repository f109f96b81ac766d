/*
 * Runs a separator machine that, on each tick, checks that its one-slot inventory holds a known
 * recipe input and that the blocks around it match the layered key pattern for its facing. While
 * both hold, it counts a charge up to MAX_CHARGE. When the charge wraps, done takes the input and
 * spawns the recipe outputs at spots relative to the facing. Charge and inventory are saved to and
 * loaded from NBT, the same tag is sent in update packets, and the inventory is exposed through
 * the item handler capability.
 */
package lorvalor.blocks.tile;

import java.util.HashMap;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.server.SPacketUpdateTileEntity;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.ITickable;
import net.minecraft.util.math.BlockPos;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.items.CapabilityItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import lorvalor.Main;
import lorvalor.Util;
import lorvalor.blocks.BlockLightCollector;
import lorvalor.blocks.BlockSeparator;
import lorvalor.recipes.RecipeSeparator;

public class TileSeparator extends TileEntity implements ITickable {
	/**
	 * Number of counted ticks per batch; with 100, output appears on the 100th tick that passes
	 * every check.
	 */
	final static int MAX_CHARGE = 100;
	// structure layers; each key is resolved to a block by the table built in the tick method
	final static String[][][] multiblock = {
			{
				{ null, null, "L1", null, null },
				{ null, "HB", "L1", "HB", null },
				{ "L1", "L1", "L0", "L1", "L1" },
				{ null, "HB", "PB", "HB", null }

			},
			{
				{ null, null, null, null, null },
				{ null, "PB", "PB", "PB", null },
				{ null, "HB", "PB", "HB", null },
				{ null, "AR", "00", "AR", null }
				
		},
		{
			{ null, null, null, null, null },
			{ null, null, null, null, null },
			{ null, "FT", "AR", "FT", null },
			{ null, null, null, null, null }
			
		},
		{
			{ null, null, null, null, null },
			{ null, null, null, null, null },
			{ null, "LC", "AR", "LC", null },
			{ null, null, null, null, null }
			
		}
		
	};
	
	/**
	 * The same object is handed out by getCapability, so items inserted from outside land in this
	 * slot.
	 */
	private ItemStackHandler inventory = new ItemStackHandler(1);

	
	/**
	 * Saved in NBT, so progress survives a reload.
	 */
	int charge = 0;
	
	/**
	 * Tick method of ITickable; it changes nothing until the block check, input check and
	 * structure check have all passed.
	 */
	@Override
	public void func_73660_a() {

		
		if(field_145850_b.field_72995_K)
			return;

		
		IBlockState block = field_145850_b.func_180495_p(field_174879_c);
		if(!(block.func_177230_c() instanceof BlockSeparator))
			return;
		
		EnumFacing facing = block.func_177229_b(BlockSeparator.FACING);
		

		// An empty slot or an input with no recipe ends the tick without touching charge, so
		// progress is kept, not reset.
		ItemStack[] result = RecipeSeparator.getResult(inventory.getStackInSlot(0));
		if(inventory.getStackInSlot(0).equals(ItemStack.field_190927_a) || result == null) {
			return;
		}
		

		// Rebuilt every tick; L0 and L1 use the same block and meta and differ only by the extra
		// true flag, and LC requires a light collector whose CHARGE is 3.
		HashMap<String,Util.BlockWithMeta> table = new HashMap<String,Util.BlockWithMeta>();
		
		table.put("PB", new Util.BlockWithMeta(Main.heavy_protection_block));
		table.put("HB", new Util.BlockWithMeta(Main.heat_block));
		table.put("FT", new Util.BlockWithMeta(Main.furnace_tube));
		int metaSource = Main.liquid_souls_block.func_176201_c(Main.liquid_souls_block.func_176194_O().func_177621_b());
		table.put("L0", new Util.BlockWithMeta(Main.liquid_souls_block,metaSource));
		table.put("L1", new Util.BlockWithMeta(Main.liquid_souls_block,metaSource,true));
		table.put("LC", new Util.BlockWithMeta(Main.light_collector ,
				Main.light_collector.func_176201_c(Main.light_collector.func_176223_P().func_177226_a(BlockLightCollector.CHARGE, 3))));
		table.put("AR",new Util.BlockWithMeta(Blocks.field_150350_a));
		
		if(Util.isMultiblockBuilt(field_145850_b, field_174879_c, facing, multiblock, table)) {	
			
			
			// Charge only advances while the structure matches, so a broken structure pauses the
			// count without clearing it.
			if(chargeup())
				done(facing);
		}
	}
	
	
	private void done( EnumFacing facing) {
		// Takes up to 64 items from the slot at once and looks up the outputs from the taken
		// stack.
		ItemStack[] result = RecipeSeparator.getResult(inventory.extractItem(0, 64, false));
		this.func_70296_d();


		BlockPos posSpawn;
		// The first output goes one step to the func_176735_f side, one step forward and one down;
		// the second mirrors it on the func_176746_e side.
		posSpawn = field_174879_c.func_177972_a(facing.func_176735_f()).func_177972_a(facing).func_177972_a(EnumFacing.DOWN);
		Util.spawnItem(field_145850_b, posSpawn, result[0], 0, 0, 0);
		posSpawn = field_174879_c.func_177972_a(facing.func_176746_e()).func_177972_a(facing).func_177972_a(EnumFacing.DOWN);
		Util.spawnItem(field_145850_b, posSpawn, result[1], 0, 0, 0);
		
		// The third output is optional and is spawned two steps forward and one down only when it
		// is not the empty stack.
		if(!result[2].equals(ItemStack.field_190927_a)) {
			posSpawn = field_174879_c.func_177972_a(facing).func_177972_a(facing).func_177972_a(EnumFacing.DOWN);
			Util.spawnItem(field_145850_b, posSpawn, result[2], 0, 0, 0);
		}
	}
	

	/**
	 * For example, charge 99 becomes 100, which meets MAX_CHARGE, so it resets to 0 and returns
	 * true.
	 */
	private boolean chargeup() {
		charge ++;
		if(charge >= MAX_CHARGE) {
			charge = 0;
			return true;
		}
		return false;
	}



	@Override
	public NBTTagCompound func_189515_b(NBTTagCompound compound) {
		// The keys "charge" and "inventory" must match the ones read in func_145839_a.
		compound.func_74768_a("charge", charge);
		compound.func_74782_a("inventory", inventory.serializeNBT());
		
		return super.func_189515_b(compound);
	}
	
	@Override
	public void func_145839_a(NBTTagCompound compound) {
		super.func_145839_a(compound);
		
		charge = compound.func_74762_e("charge");
		inventory.deserializeNBT(compound.func_74775_l("inventory"));
		
	}

	@Override
	public boolean hasCapability(Capability<?> capability, @Nullable EnumFacing facing) {
		return capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY || super.hasCapability(capability, facing);
	}

	@Override
	@Nullable
	public <T> T getCapability(Capability<T> capability, @Nullable EnumFacing facing) {
		if (capability == CapabilityItemHandler.ITEM_HANDLER_CAPABILITY) {
			return (T) inventory;
		}
		return super.getCapability(capability, facing);
	}
	
	private IBlockState getState() {
		return field_145850_b.func_180495_p(field_174879_c);
	}

	/**
	 * Besides the superclass call, re-notifies this position with its unchanged state and flag 3
	 * and queues a block event.
	 */
	@Override
	public void func_70296_d() {
		field_145850_b.func_175704_b(field_174879_c, field_174879_c);
		field_145850_b.func_184138_a(field_174879_c, getState(), getState(), 3);
		field_145850_b.func_180497_b(field_174879_c, this.func_145838_q(), 0, 0);
		super.func_70296_d();
	}

	@Nullable
	@Override
	public SPacketUpdateTileEntity func_189518_D_() {
		return new SPacketUpdateTileEntity(field_174879_c, 3, func_189517_E_());
	}

	@Override
	public NBTTagCompound func_189517_E_() {
		// The update tag is the full saved tag, so charge and inventory both travel in it.
		return this.func_189515_b(new NBTTagCompound());
	}

	@Override
	public void onDataPacket(NetworkManager net, SPacketUpdateTileEntity pkt) {
		super.onDataPacket(net, pkt);
		// Hands the packet's tag to handleUpdateTag to apply it.
		handleUpdateTag(pkt.func_148857_g());
	}

}
