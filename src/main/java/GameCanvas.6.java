import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
	private static short[] shortData;
	private static int[] pointPairs = { 210, 300, 225, 295, 130, 330, 132, 340, 115, 385, 110, 278, 105, 295, 85, 295, 75, 285 };
	public static GloftHAWX midlet;
	public static int mode;
	public static Graphics screenGraphics;
	private static boolean stateFlag;
	public static long timeValue;
	private static boolean enabled = true;
	public static int[] slotIndices;
	public static GameEntity[] actors; // entity ptrs list
	private static int poolStart;
	private static int poolEnd;
	public static int mtIndex;
	public static int playerSlot;
	public static int actorCount;
	public static int playerSlotA;
	public static int playerSlotB;
	public static int status;
	public static GameEntity player;
	public static int cameraOffsetX;
	public static int cameraOffsetY;
	private static String[] resourceNames;
	private static boolean frozen;
	public static int difficulty;
	private static Display display = null;
	private static long typeFlags;
	static int cellIndex;
	private static byte[] excludedEntityTypes = { 5, 6, 58, 7, 41 };
	private static byte[] dataBuffer;
	static int entityPointers[];
	private static int entityCount;
	private static int levelTileCount;
	public static byte[] actorFlags;
	private static int boundsRanges[]; // [4]
	private static byte[] actorStates; // entity state setup flags
	public static GameEntity activeEntity;
	public static byte[][] frameData;
	private static int framesLoaded;
	static GameEntity bossController;
	public static int[] levelPositions;
	public static int[] levelData2; // [9]
	private static int DEFAULT_ENTITY_PARAMS[];
	static short[] decodeIndex;
	static byte[] decodeData;
	static short[] decodeStarts;
	static byte[] decodeExtra;
	static int decodeCount;
	public static int levelIndex;

	public static boolean isOnScreen(GameEntity e) {
		if (e.type == 23 && e.shortTable[2] != -1) {
			// Params are pixel offsets, shifted by 8 to match positions. Type 23 with
			// shortTable[2] set takes its bottom edge from GameData.offsetTable.
			if (cameraOffsetY > e.posY + (GameData.offsetTable[e.shortTable[2]] << 8))
				return false;
		} else if (cameraOffsetY > e.posY + (e.params[3] << 8))
			return false;

		// 138240 is 540 << 8 and 92160 is 360 << 8, the visible height and width in the same 8-bit
		// fixed point as posX and posY.
		if (cameraOffsetY + 138240 < e.posY + (e.params[1] << 8))
			return false;

		if (cameraOffsetX > e.posX + (e.params[2] << 8))
			return false;

		if (cameraOffsetX + 92160 < e.posX + (e.params[0] << 8))
			return false;

		// Only ever set to true here; a false result leaves onScreen as it was.
		e.onScreen = true;
		return true;
	}

	static int spawnEntity(int entityID) {
		if (entityID < 0) {
			return -1;
		} else {
			int slot = findFreeSlot(0);
			if (slot == -1) {
				return -1;
			}

			actors[slot].load(entityID, dataBuffer);
			// Bit 0x80 marks the slot taken; findFreeSlot skips such slots.
			actorStates[slot] |= 128;

			// Type 4 in state 1 becomes activeEntity and returns without positioning or children.
			if (actors[slot].type == 4 && actors[slot].state == 1) {
				activeEntity = actors[slot];
				activeEntity.activate();
				return slot;
			}
			// An entity left inactive by load gives its slot back.
			if (actors[slot].active == false) {
				actorStates[slot] = 0;
				return -1;
			}

			actors[slot].posX = cameraOffsetX + actors[slot].offsetX;
			actors[slot].posY = cameraOffsetY + actors[slot].offsetY;

			actors[slot].refresh(false);
			spawnChildren(slot);

			if (actors[slot].type == 29) {
				// shortTable[4..8] hold entity ids, each replaced by its spawned slot; slots stay
				// below 86, so the byte cast keeps them.
				for (int i = 0; i <= 4; ++i) {
					if (actors[slot].shortTable[i + 4] != -1) {
						int ent = spawnLinked(actors[slot].shortTable[i + 4] & 0xFF, 0);
						actors[ent].parent = actors[slot];
						// A spawnScale of 50 gives 4 * 50 / 100 = 2.
						actors[ent].timer = ((4 * GameData.spawnScale[difficulty]) / 100);
						actors[ent].active = true;

						actors[slot].shortTable[i + 4] = (byte)ent;
					}
				}
			}

			return slot;
		}
	}

	static int spawnChild(int entityID, int parentID, GameEntity parent) {
		int slot = findFreeSlot(0);
		if (slot == -1) {
			return -1;
		} else {
			actors[slot].load(entityID, dataBuffer);
			actorStates[slot] |= 128;

			if (actors[slot].type == 4 && actors[slot].state == 1) {
				activeEntity = actors[slot];
				activeEntity.activate();
				return slot;
			}
			if (actors[slot].active == false) {
				actorStates[slot] = 0;
				return -1;
			}

			// Type 33 or 46 parents place the child relative to themselves unless parentID is 10;
			// only parentID 34 links the parent.
			if ((parent.type == 33 || parent.type == 46) && parentID != 10) {
				actors[slot].posX = parent.posX + actors[slot].offsetX;
				actors[slot].posY = parent.posY + actors[slot].offsetY;

				if (parentID == 34)
					actors[slot].parent = parent;
			} else if (parent.type == 46 && parentID == 10) {
				// The offset is doubled, then shifted into fixed point: 5 gives 10 << 8 = 2560.
				actors[slot].posX = parent.posX + (actors[slot].shortTable[3] << 1 << 8);
				actors[slot].posY = parent.posY + (actors[slot].shortTable[4] << 1 << 8);
			} else {
				actors[slot].posX = cameraOffsetX + actors[slot].offsetX;
				actors[slot].posY = cameraOffsetY + actors[slot].offsetY;
			}

			actors[slot].refresh(false);
			spawnChildren(slot);

			if (actors[slot].type == 29) {
				for (int i = 0; i <= 4; ++i) {
					if (actors[slot].shortTable[i + 4] != -1) {
						int ent = spawnLinked(actors[slot].shortTable[i + 4] & 0xFFFF, 0);
						actors[ent].parent = actors[slot];
						actors[ent].timer = ((4 * GameData.spawnScale[difficulty])) / 100;
						actors[ent].active = true;

						actors[slot].shortTable[i + 4] = (byte)ent;
					}
				}
			}

			return slot;
		}
	}

	// Takes the next slot from the top of the pool and resets it as a new entity
	static void initEntity(int arg, int val)
	{
		// Once the top region is used up, the increment and decrement cancel, so slot poolEnd is
		// handed out again on every call.
		if (actorCount == poolEnd) {
			actorCount++;
		}
		actorCount--;

		// Any bit in 0x7fff0000 selects type 28; arg is read only on this path.
		if ((val & 0x7fff0000) != 0) {
			actors[actorCount].type = 28;
			actors[actorCount].subtype = actors[arg].subtype;
			if (actors[arg].type == 33 || actors[arg].type == 34) {
				actors[actorCount].subtype = 6;
			}
		} else {
			actors[actorCount].type = 9;
			actors[actorCount].subtype = 6;
		}
		actors[actorCount].spawnArg = val;
		actors[actorCount].flagH = false;
		actors[actorCount].flagN = false;
		actors[actorCount].flagF = false;
		actors[actorCount].fromSpawn = false;
		actors[actorCount].flagL = false;
		actors[actorCount].hasChildren = false;
		actors[actorCount].onScreen = false;
		actors[actorCount].flagI = false;
		actors[actorCount].flagM = false;
		actors[actorCount].flagK = true;
		actors[actorCount].flagJ = false;
		actors[actorCount].parent = null;
		actors[actorCount].state = -1;
		actors[actorCount].linkParam = -1;
		actors[actorCount].counter = 0;
		actors[actorCount].linkIndex = -1;
		actors[actorCount].childSlot = -1;
		// All entities reset here share the one DEFAULT_ENTITY_PARAMS array, so writing into one's
		// params changes them all.
		actors[actorCount].params = DEFAULT_ENTITY_PARAMS;
		actors[actorCount].timer = 0;
		actors[actorCount].subState = 0;

		actors[actorCount].valueE = 0;
		actors[actorCount].valueD = 0;
		actors[actorCount].valueC = 0;
		actors[actorCount].valueB = 0;
		actors[actorCount].valueA = -1;

		GameEntity.lastSpawned = actors[actorCount];
	}

	private static void readByteTables(DataInputStream in) {
		try {
			short s = in.readShort();
			framesLoaded = s;
			frameData = new byte[framesLoaded][];
			// Each table is a short length then its bytes; a failure prints the trace and leaves
			// later tables null.
			for (int k = 0; k < framesLoaded; ++k) {
				short l = in.readShort();
				frameData[k] = new byte[l];
				in.read(frameData[k], 0, l);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	private static void loadEntities() {
		try {
			actors = null;
			int startIndex = 0;
			levelTileCount = 0;

			entityCount = readShort(dataBuffer, startIndex);
			startIndex += 2;
			actorFlags = new byte[entityCount];
			boundsRanges = new int[entityCount << 2];
			entityPointers = new int[entityCount];

			actors = new GameEntity[216];
			actorStates = new byte[216];

			// One scratch entity is loaded per record; once stored in a fixed slot a new one is
			// made so the next load cannot overwrite it.
			GameEntity entity = new GameEntity();
			for (int k = 0; k < entityCount; ++k) {
				entityPointers[k] = startIndex;
				entity.load(k, dataBuffer);

				int entityType = entity.type;

				int entityExclude = 0;
				for (int it = 0; it < excludedEntityTypes.length; ++it) {
					if (entityType == excludedEntityTypes[it]) {
						entityExclude = 1;
						break;
					}
				}
				// A long shift uses only its low six bits, so a type of 64 or more wraps onto a
				// lower bit.
				if (entityExclude != 0)
					typeFlags |= (1L << excludedEntityTypes[cellIndex]);
				else
					typeFlags |= (1L << entityType);
				if (entity.fromSpawn)
					actorFlags[k] |= 0x80; // 1000 0000b
				if (entity.hasChildren)
					actorFlags[k] |= 0x40; // 0100 0000b

				if (entity.active)
					actorFlags[k] |= 0x20; // 0010 0000b
				else
					actorFlags[k] |= 0x10; // 0001 0000b

				// Bit 0 is cleared below for entities neither active nor fromSpawn; spawnLinked
				// sets it again when the entity is spawned.
				actorFlags[k] |= 1; // 0000 0001b

				if (entity.active || entity.fromSpawn)
					;
				else {
					actorFlags[k] &= 254; // 1111 1110
					// Four fixed-point ints per entity: left, top, right, bottom, the same edges
					// isOnScreen tests.
					boundsRanges[k << 2] = entity.posX + (entity.params[0] << 8);
					boundsRanges[(k << 2) + 1] = entity.posY + (entity.params[1] << 8);
					boundsRanges[(k << 2) + 2] = entity.posX + (entity.params[2] << 8);
					if (entity.type == 23 && entity.shortTable[2] != -1)
						boundsRanges[(k << 2) + 3] = entity.posY + (GameData.offsetTable[entity.shortTable[2]] << 8);
					else
						boundsRanges[(k << 2) + 3] = entity.posY + (entity.params[3] << 8);
				}

				// Fixed slots: 0 type 0, 1 type 3, 2 the player, 3 a fromSpawn type 9, 4 and 5
				// type 12; a third type 12 replaces slot 5.
				switch (entityType) {
					case 12:
						if (playerSlotA == 0) {
							playerSlotA = 4;
							actors[4] = entity;
							actors[4].paused = true;
						} else {
							playerSlotB = 5;
							actors[5] = entity;
							actors[5].paused = false;
						}
						entity = new GameEntity();
						break;
					case 1:
						levelTileCount++;
						break;
					case 0:
						bossController = entity;
						actors[0] = entity;
						entity = new GameEntity();
						break;
					case 3:
						actors[1] = entity;
						entity = new GameEntity();
						break;
					case 5:
						playerSlot = 2;
						actors[2] = entity;
						player = entity;

						entity = new GameEntity();
						break;
					case 9:
						if (entity.fromSpawn) {
							actors[3] = entity;
							actors[3].subtype = -1;
							entity = new GameEntity();
						}
						break;
					default:
						break;
				}
				// Each record is a length byte plus that many bytes; a length of 12 moves 13 bytes
				// on.
				startIndex += 1 + dataBuffer[startIndex];
			}

			// 0x0000020000000000 is bit 41.
			if (levelIndex == 5)
				typeFlags |= 0x0000020000000000L;
			// Two ints per type 1 entity plus a closing -1,-1 pair; levelData2 keeps nine ints
			// each from shortTable[1..9].
			levelPositions = new int[(levelTileCount << 1) + 2];
			levelData2 = new int[levelTileCount * 9];
			entity.load(GameEntity.startIndex, dataBuffer);
			int arrayIndex = 0;

			// Follows childSlot from GameEntity.startIndex; a chain longer than levelTileCount
			// overruns the arrays and lands in the catch.
			do {
				levelPositions[arrayIndex << 1] = entity.posX;
				levelPositions[(arrayIndex << 1) + 1] = entity.posY;
				System.arraycopy(entity.shortTable, 1, levelData2, (arrayIndex++) * 9, 9);

				if (entity.childSlot != -1)
					entity.load(entity.childSlot, dataBuffer);
				else {
					levelPositions[(arrayIndex << 1)] = -1;
					levelPositions[(arrayIndex << 1) + 1] = -1;
					break;
				}
			} while (true);
			GameEntity.startIndex = 0;
		} catch (Exception e) {
			// Any failure draws one black pixel at the origin and is not rethrown.
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 1, 1);
		}
	}

	private static void readStrings(DataInputStream in) {
		try {
			short count;
			resourceNames = new String[count = readStreamShort(in)];
			for (int b = 0; b < count; ++b) {
				// Above index 235 each string lands one slot lower, so 236 replaces 235 and the
				// last slot stays null.
				if (b > 235)
					resourceNames[(b - 1)] = in.readUTF();
				else
					resourceNames[b] = in.readUTF();
			}
		} catch (Exception e) {
			screenGraphics.setClip(0, 0, 240, 320);
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 1, 1);
		}
	}

	public static String getString(int l) {
		// Ids from 1000 up drop the 1000, so 1005 and 5 give the same string.
		if (l >= 1000) {
			return resourceNames[(l - 1000)];
		} else {
			return resourceNames[l];
		}
	}

	private static void initPool() {
		// Slots 0..5 are fixed, 6..85 form the pool findFreeSlot searches, and 86..215 are taken
		// top down by initEntity.
		mtIndex = 6;
		poolStart = mtIndex;
		poolEnd = 86;
		actorCount = 216;

		for (int i = poolStart; i < actorCount; ++i) {
			actors[i] = new GameEntity();
		}

		// setupPool dereferences actors[0..5], so those must already be filled.
		setupPool();
		slotIndices = new int[216];
		for (int j = 0; j < poolStart; ++j) {
			slotIndices[j] = j;
		}
	}

	private static void setupPool() {
		for (int i = 0; i < poolStart; ++i) {
			actors[i].slot = i;
		}

		for (int i = poolStart; i < actorCount; ++i) {
			actors[i].params = new int[4];
			actors[i].extras = new int[4];
			if (i >= poolEnd) {
				actors[i].shortTable = new int[10];
			}

			actors[i].type = 9;
			actors[i].parentSlot = -1;
			actors[i].slot = i;
			actorStates[i] = 0;
		}
	}

	public static int spawnLinked(int entityID, int poolID) {
		// poolID is the first slot searched; 0 means poolStart.
		int slot = findFreeSlot(poolID);
		if (slot == -1) {
			return -1;
		} else {
			actors[slot].load(entityID, dataBuffer);
			actorStates[slot] |= 128;
			// Marks the source entity spawned, which the type 16 branch checks.
			actorFlags[entityID] |= 1;

			spawnChildren(slot);

			if (actors[slot].type == 2) {
				if (frozen == true) {
					actors[slot].flagH = true;
				} else if (actors[slot].flagJ == false) {
					for (int i = 0; i < 4; ++i) {
						if (actors[slot].shortTable[i] != -1) {
							spawnEntity(actors[slot].shortTable[i] & 0xFFFF);
						}
					}
				}
			} else if (actors[slot].type == 35) {
				if (actors[slot].childSlot != -1) {
					int ent = spawnLinked(actors[slot].childSlot, 0);
					actors[ent].parent = actors[slot];
				}
			} else if (actors[slot].type == 33) {
				if (actors[slot].shortTable[1] != -1) {
					int ent = spawnLinked(actors[slot].shortTable[1] & 0xFFFF, 0);

					actors[ent].parent = actors[slot];
					actors[slot].shortTable[1] = (byte)ent;
				}

				for (int j = actors[slot].shortTable.length - 6; j >= 2; --j) {
					if (actors[slot].shortTable[j] != -1) {
						int k = spawnLinked((actors[slot].shortTable[j]) & 0xFFFF, 0);
						actors[k].parent = actors[slot];
						actors[slot].shortTable[j] = (byte)k;
					}
				}
			} else if (actors[slot].type == 16) {
				if (actors[slot].childSlot != -1) {
					// Already spawned: look up the slot that holds it
					if ((actorFlags[actors[slot].childSlot] & 1) != 0) {
						// Finds the pool slot whose parentSlot equals the child's entity id; none
						// found leaves childSlot at -1.
						int index;
						for (index = poolStart; index < poolEnd; ++index) {
							if (actors[index].parentSlot == actors[slot].childSlot) {
								actors[slot].childSlot = index;
								break;
							}
						}

						if (index == poolEnd) {
							actors[slot].childSlot = -1;
						}
						return slot;
					}

					int ent3 = spawnLinked(actors[slot].childSlot, 0);
					actors[slot].childSlot = ent3;
				}
			} else if (actors[slot].type == 50) {
				for (int i = 3; i <= 5; ++i) {
					if (actors[slot].shortTable[i] != -1) {
						int ent = spawnLinked(actors[slot].shortTable[i] & 0xFFFF, 0);
						actors[ent].parent = actors[slot];
						actors[ent].fromSpawn = true;

						actors[slot].shortTable[i] = (byte)ent;
					}
				}
			} else if (actors[slot].type == 18) {
				actors[slot].posX = cameraOffsetX + actors[slot].offsetX;
				actors[slot].posY = cameraOffsetY + actors[slot].offsetY;

				actors[slot].refresh(false);
			}
			return slot;
		}
	}

	private static void releaseSlot(int slot)
	{
		actorStates[slot] = 0;
	}

	private static int findFreeSlot(int poolID) {
		int index = -1;
		int startIndex = poolStart;
		if (poolID != 0) {
			startIndex = poolID;
		}

		for (int i = startIndex; i < poolEnd; ++i) {
			// Only bit 0x80 decides; returns -1 when [start, poolEnd) is full.
			if ((actorStates[i] & 0x80) == 0) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			System.out.println("OUT OF POOL SIZE");
		}

		return index;
	}

	private static void spawnChildren(int slot) {
		if (actors[slot].hasChildren) {
			// Set even when a full pool lets no child be created.
			actorFlags[actors[slot].parentSlot] |= 8;
			int count = actors[slot].shortTable[GameData.childIndex[actors[slot].type]];
			GameEntity link = actors[slot];
			int parent = link.type;
			// Children chain through childSlot, each offset from the previous one; a full pool
			// ends the chain early.
			for (int i = 0; i < count; ++i) {
				int child = findFreeSlot(0);
				if (child == -1) {
					break;
				}
				actorStates[child] |= 128;
				link.childSlot = child;
				GameEntity entity = link.createChild(child);
				entity.posX = link.posX + (entity.shortTable[GameData.childIndex[entity.type] + 1] << 8);
				entity.posY = link.posY + (entity.shortTable[GameData.childIndex[entity.type] + 2] << 8);

				entity.refresh(false);
				entity.active = true;
				link = entity;

				if ((parent == 8 || parent == 54)) {
					// With spawnLimit n above 0 only every (n+1)th child keeps its linkIndex; n =
					// 2 keeps children 3, 6, 9.
					if (GameData.spawnLimit[difficulty] > 0 && (i + 1) % (GameData.spawnLimit[difficulty] + 1) != 0)
						link.linkIndex = -1;

				}
			}
		}
	}

	private static void readCompressedData(DataInputStream in) {
			try {
			int k = in.readUnsignedShort();
			byte[] offsTmp = new byte[k << 1];
			in.readFully(offsTmp);
			int[] realOffs = new int[k];

			// Scratch sizes cap the totals at 2048 index entries, 16384 data bytes and 2048 extra
			// bytes; each is trimmed afterwards.
			decodeIndex = new short[2048];
			decodeData = new byte[16384];
			decodeStarts = new short[k];
			decodeExtra = new byte[2048];
			decodeCount = k;

			int decodeIndexCount = k;
			int currentOffset = 0;
			int extraOffset = 0;
			int prev = 0;

			for (int i = 0; i < k; ++i) {
				// The header holds cumulative end offsets; ends 10 and 25 give chunk sizes 10 and
				// 15.
				prev = i > 0 ? readShort(offsTmp, (i - 1) << 1) : 0;
				realOffs[i] = readShort(offsTmp, i << 1) - prev;
			}

			for (int i = 0; i < k; ++i) {
				// The first k entries of decodeIndex give where each chunk's entries start; later
				// entries are offsets into decodeData.
				decodeIndex[i] = (short)decodeIndexCount;
				byte[] chunk = new byte[realOffs[i]];
				in.readFully(chunk);
					// Chunk layout: extra length E, E bytes, count N, N end offsets, then data
					// from 3 + E + 2N.
					int chunkExtra = chunk[0] & 0xFF;
					int chunkCount = readShort(chunk, chunkExtra + 1);
				if (chunkExtra == 0) {
					decodeStarts[i] = (short)extraOffset;
				} else {
					decodeStarts[i] = (short)extraOffset;
					System.arraycopy(chunk, 1, decodeExtra, extraOffset, chunkExtra);
					extraOffset += chunkExtra;
				}

				int chunkOffs = 0;
					for (int j = 0; j < chunkCount; ++j) {
						// Entry 0 starts at 0, since the slot before its end offset holds the
						// count.
						if (j > 0) {
							chunkOffs = readShort(chunk, (j << 1) + 1 + chunkExtra);
						}
						int chunkLen = readShort(chunk, ((j + 1) << 1) + 1 + chunkExtra) - chunkOffs;
						decodeIndex[decodeIndexCount++] = (short)currentOffset;
					System.arraycopy(chunk, chunkOffs + 2 + (chunkCount << 1) + 1 + chunkExtra, decodeData, currentOffset,
						chunkLen);
					currentOffset += chunkLen;
					}
				}

			short[] indexBuf = new short[decodeIndexCount];
			System.arraycopy(decodeIndex, 0, indexBuf, 0, decodeIndexCount);
			decodeIndex = null;
			decodeIndex = indexBuf;

			byte[] realDataBuf = new byte[currentOffset];
			System.arraycopy(decodeData, 0, realDataBuf, 0, currentOffset);
			decodeData = null;
			decodeData = realDataBuf;

			byte[] realExtraBuf = new byte[extraOffset];
			System.arraycopy(decodeExtra, 0, realExtraBuf, 0, extraOffset);
			decodeExtra = null;
			decodeExtra = realExtraBuf;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}
}
