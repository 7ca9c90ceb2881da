/**
 * Drives one Player2's horizontal movement and attacks as a small state machine held in state.
 * Each updateAI call takes the target actor, rebuilds approachZone and attackZone from the owner's
 * attack box, then advances the state by setting the owner's facing, pose and velX. Animation sets
 * 5 through 9 share one branch, set 10 has its own with larger zones and faster speeds, and other
 * sets do nothing. State 0 patrols between patrolBounds[0] and patrolBounds[2], 1 faces the target
 * and picks attack or chase, 2 chases, 3 and 8 wait for the attack animation to loop, and 7 counts
 * stepCounter past maxSteps before re-checking range.
 */
public final class EnemyAI {

	public EnemyAI(byte state, Player2 owner, int maxSteps){
		this.state = state;
		this.owner = owner;
		this.maxSteps = maxSteps;

		// Sets 6 and 10 patrol nearly the whole map width, 50 pixels in from each side. Other sets
		// patrol a band around the spawn position, e.g. posX 200 with draws of 40 and 55 gives
		// bounds 160 and 255. Only indices 0 and 2 of patrolBounds are used.
		if (owner.animSet == 10 || owner.animSet == 6){
			this.patrolBounds[0] = 50;
			this.patrolBounds[2] = owner.game.worldMap.mapWidth - 50;
		}
		else{
			this.patrolBounds[0] = (owner.posX - GameUtil.randomInRange (30, 60));
			this.patrolBounds[2] = (owner.posX + GameUtil.randomInRange (30, 60));
		}
	}

	public final void updateAI(Actor actor){
		if (owner.animSet == 5 || owner.animSet == 6 || owner.animSet == 7 || owner.animSet == 8 || owner.animSet == 9 ){
			// k is -100 or 100 by facing, so k / 10 pushes the attack zone 10 pixels past the
			// front edge of the attack box.
			int k = owner.facing == 0 ? -100 : 100;
			// The approach zone is the attack box widened by 100 on each side, with the same
			// vertical span.
			approachZone[0] = owner.attackBox[0] - 100;
			approachZone[2] = owner.attackBox[2] + 100;
			approachZone[1] = owner.attackBox[1];
			approachZone[3] = owner.attackBox[3];
			// The attack zone runs from posX forward to the front edge, so a target behind the
			// owner is not in reach.
			if (owner.facing == 1){
				attackZone[0] = owner.posX;
				attackZone[2] = owner.attackBox[2] + k / 10;
			}
			else {
				attackZone[0] = owner.attackBox[0] + k/10;
				attackZone[2] = owner.posX;
			}
			attackZone[1] = owner.attackBox[1];
			attackZone[3] = owner.attackBox[3];
			if (state == 0){
				// A target in the approach zone makes the owner face it and switch to state 1,
				// which tests reach on the next call.
				if (owner.overlapsAttackboxRect (approachZone, actor)){
					state = 1;
					if(owner.animSet == 5 || owner.animSet == 6 || owner.animSet == 7 || owner.animSet == 8 || owner.animSet == 9){
						if (owner.posX < actor.posX){
							owner.setFacing(1);
						}
						else{
							owner.setFacing(0);
						}
						owner.setPose(1);
					}
				}
				else{
					if (owner.pose == 0)
						owner.setPose(1);

					// Patrol walks at 6 per tick and turns at a bound, e.g. facing 0 at posX 150
					// with bound 160 flips to facing 1 and velX 6 in the same call.
					if (owner.facing == 0){
						owner.velX = -6;
						if (owner.posX < patrolBounds[0]){
							
							owner.setFacing(1);
							owner.velX = 6;
						}
					}else{
						owner.velX = 6;
						if (owner.posX > patrolBounds[2]){
							
							owner.setFacing(0);
							owner.velX = -6;
						}
					}
				}
			}
			else if (state == 1){
				// Acts only while pose is 0 or 1, so an attack pose in progress is not cut off.
				if ((owner.animSet == 5 || owner.animSet == 6 || owner.animSet == 7 || owner.animSet == 8 || owner.animSet == 9)
						&& (owner.pose == 0 || owner.pose == 1)){
					if (owner.posX < actor.posX){
						owner.setFacing(1);
					}else{
						owner.setFacing(0);
					}
					// In reach, the attack pose starts; otherwise the owner chases if the target
					// is still in the approach zone, or drops back to patrol.
					if (owner.overlapsHurtboxRect (attackZone, actor)){
						state = 3;
						owner.setPose(2);
					}else{
						if (owner.overlapsAttackboxRect (approachZone, actor)){
							owner.setPose(1);
							if(owner.facing == 0){
								owner.velX = -6;
							}else if(owner.facing == 1){
								owner.velX = 6;
							}
							state = 2;
						}else{
							state = 0;
						}
					}
				}
			}else if (state == 2){
				if ((owner.animSet == 5 || owner.animSet == 6 || owner.animSet == 7 || owner.animSet == 8 || owner.animSet == 9)
						&& (owner.pose == 0 || owner.pose == 1)){
					if(owner.pose == 0){
						owner.setPose(1);
					}
					if(owner.posX < actor.posX){
						owner.setFacing(1);
						owner.velX = 6;
					}else{
						owner.setFacing(0);
						owner.velX = -6;
					}
					if (owner.overlapsHurtboxRect (attackZone, actor)){
						state = 3;	
						owner.setPose(2);
						owner.velX = 0;
					}else{
						// Losing the target stops the owner and returns to state 1, which re-tests
						// range on the next call.
						if (!owner.overlapsAttackboxRect (approachZone, actor)){
							state = 1;
							owner.setPose(0);
							owner.velX = 0;
						}else{
							if(owner.pose != 1){
								if(owner.looped)
									owner.setPose(1);
							}
						}
					}
				}
			}
			else if (state == 3){
				// looped marks that the attack animation finished a cycle; the owner then rests in
				// state 7 with pose 0.
				if (owner.looped){
					state = 7;
					owner.setPose(0);
				}
			}else if(state == 4){

			}else if(state ==5){

			}else if(state ==6){

			}else if (state == 7){
				// With maxSteps 5 the check runs on the sixth call. stepCounter is then reset, so
				// each later rest counts from zero.
				stepCounter++;
				if (maxSteps < stepCounter){
					if((owner.animSet == 5 || owner.animSet == 6 || owner.animSet == 7 || owner.animSet == 8 || owner.animSet == 9)){
						if (owner.overlapsHurtboxRect (attackZone, actor)){
							if (owner.posX < actor.posX){
								owner.setFacing(1);
							}else{
								owner.setFacing(0);
							}
							state = 3;
							owner.setPose(2);
						}else{
							state = 0;
							owner.setPose(0);
						}
					stepCounter = 0;
					}
				}
			}
			
		}else if (owner.animSet == 10){
			// Set 10 looks 1000 pixels each way, and its attack zone ends exactly at the attack
			// box edge with no 10-pixel extension.
			approachZone[0] = owner.attackBox[0] - 1000;
			approachZone[2] = owner.attackBox[2] + 1000;
			approachZone[1] = owner.attackBox[1];
			approachZone[3] = owner.attackBox[3];
			if (owner.facing == 1){
				attackZone[0] = owner.posX;
				attackZone[2] = owner.attackBox[2];
			}
			else {
				attackZone[0] = owner.attackBox[0];
				attackZone[2] = owner.posX;
			}
			attackZone[1] = owner.attackBox[1];
			attackZone[3] = owner.attackBox[3];
			if (state == 0){
				if (owner.overlapsAttackboxRect (approachZone, actor)){
					state = 1;
					if(owner.animSet == 10){
						if (owner.posX < actor.posX){
							owner.setFacing(1);
						}
						else{
							owner.setFacing(0);
						}
						owner.setPose(1);
					}
				}
				else{
					if (owner.pose == 0)
						owner.setPose(1);

					if (owner.facing == 0){
						owner.velX = -8;
						if (owner.posX < patrolBounds[0]){
							
							owner.setFacing(1);
							owner.velX = 8;
						}
					}else{
						owner.velX = 8;
						if (owner.posX > patrolBounds[2]){
							
							owner.setFacing(0);
							owner.velX = -8;
						}
					}
				}
			}
			else if (state == 1){
				if ((owner.animSet == 10 )
						&& (owner.pose == 0 || owner.pose == 1)){
					if (owner.posX < actor.posX){
						owner.setFacing(1);
					}else{
						owner.setFacing(0);
					}
					if (owner.overlapsHurtboxRect (attackZone, actor)){
						state = 3;
						// When GameUtil.randomBelow(3) returns 0, state 3 is overwritten with
						// state 8 and pose 6; otherwise pose 2 is used.
						int j = GameUtil.randomBelow(3);
						if (j == 0){
							state = 8;
							owner.setPose(6);
						}else{
							owner.setPose(2);
						}	
					}else{
						owner.setPose(1);
						if(owner.facing == 0){
							owner.velX = -10;
						}else if(owner.facing == 1){
							owner.velX = 10;
						}
						state = 2;
					}
				}
			}else if (state == 2){
				if ((owner.animSet == 10 )
						&& (owner.pose == 0 || owner.pose == 1)){
					// Both checks run in this order, so a target in reach overrides the fallback
					// to state 0 made just above in the same call.
					if (owner.overlapsAttackboxRect (approachZone, actor)){
						if(owner.pose != 1)
							owner.setPose(1);
						if(owner.posX < actor.posX){
							owner.setFacing(1);
							owner.velX = 10;
						}else{
							owner.setFacing(0);
							owner.velX = -10;
						}
					}else{
						state = 0;
						owner.setPose(0);
						owner.velX = 0;
					}
					if (owner.overlapsHurtboxRect (attackZone, actor)){
						state = 3;
						int j = GameUtil.randomBelow(3);
						if (j == 0){
							state = 8;
							owner.setPose(6);
						}else{
							owner.setPose(2);
						}	
						owner.velX = 0;
					}
				}
			}
			else if (state == 3){
				// Unlike sets 5 to 9, pose is not reset here before the rest.
				if (owner.looped){
					state = 7;
				}
			}
			else if (state == 8){
				if (owner.looped){
					state = 7;
				}
			}
			else if (state == 7)
			{
				stepCounter++;
				if (maxSteps < stepCounter){
					if((owner.animSet == 10)){
						if (owner.overlapsHurtboxRect (attackZone, actor)){
							if (owner.posX < actor.posX){
								owner.setFacing(1);
							}else{
								owner.setFacing(0);
							}
							state = 3;
							int j = GameUtil.randomBelow(3);
							if (j == 0){
								state = 8;
								owner.setPose(6);
							}else{
								owner.setPose(2);
							}
						}else{
							// Out of reach after the rest, set 10 resumes chasing in state 2
							// rather than patrolling.
							state = 2;
							owner.setPose(1);
						}
					stepCounter = 0;
					}
				}
			}
		}
	}

	public  int[]  attackZone      = new int[4];

	public  int[]  approachZone    = new int[4];

	public  int[]  patrolBounds    = new int[4];

	public  Player2 owner;

	public  int     maxSteps       = 0;

	public  int     stepCounter    = 0;

	public  byte    state;
}
