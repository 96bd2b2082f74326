/*
 * Describes the context an interactive item needs, and isReady checks it against the current type
 * ids and task ids from ContextManager. A "tpl" resource type always gets context type 0. equals
 * and hashCode cover all four fields, so equal contexts can be matched in hashed collections.
 */
package app.recommend2;

import app.core.Logger2;
import app.interactive.InteractiveTask;
import app.recommend.task.ContextManager;

import java.util.List;
import java.util.Objects;

public class InteractiveContext {
    public String resourceType;
    public int contextType;
    public int kind;
    public long resourceSetId;

    /**
     * For "tpl" the value argument is ignored and contextType becomes 0.
     */
    public InteractiveContext(String type ,int value,int task,long setId){
        resourceType = type;
        if("tpl".equals(type)){
            contextType = 0;
        }else{
            contextType = value;
        }
        kind = task;
        resourceSetId = setId;

    }

    /**
     * Ready rules, in order: kind 1; kind 0 with context type 0 while no type is current;
     * otherwise both the type and the set id must appear in the current lists. For example, type 3
     * and set 42 against types [3] and tasks [41, 42] is ready, but against tasks [41] it is not.
     */
    public boolean isReady(){
        Logger2.debugFormat("recommend", "%s~isReady Check context type= :%s  resource set id : %d","InteractiveContext",InteractiveTask.typeName(contextType),resourceSetId);
        List<Integer> typeIDs = ContextManager.getInstance().getTypeIds();
        List<Long> taskIds = ContextManager.getInstance().getTaskIds();
        Logger2.debugFormat("recommend", "%s~isReady Current context= %s  task=%s","InteractiveContext",typeIDs,taskIds);

        if(kind == 1){ // kind 1 is always ready
           return true;
        }
        else if(typeIDs.size() == 0 && contextType == 0 && kind == 0){
            Logger2.debugFormat("recommend", "%s~ isReady theme type and  task match size 0 ","InteractiveContext");
            return true;
        }else{
            // ready only when both the context type and the resource set id are current
            boolean typeMatch = false;
            boolean taskMatch = false;
            // Linear scans; each comparison unboxes the Integer or Long because one side is
            // primitive, so == compares values, not references.
            for(int i =0 ;i< typeIDs.size();i++){
                Logger2.debugFormat("recommend", "%s~ last context = %s ","InteractiveContext",InteractiveTask.typeName(typeIDs.get(i)));
                if(contextType == typeIDs.get(i)){
                    typeMatch = true;
                    break;
                }
            }

            for(int i =0 ;i< taskIds.size() ;i++){
                Logger2.debugFormat("recommend", "%s~ last task id =%d ","InteractiveContext",taskIds.get(i));
                if(resourceSetId == taskIds.get(i)){
                    taskMatch =true;
                    break;
                }
            }

            if(typeMatch && taskMatch){
                Logger2.debugFormat("recommend", " Context ready ","InteractiveContext");
                return true;
            }else{
                return false;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if(this == o){
            return  true;
        }
        if(o == null || getClass() != o.getClass()){
            return false;
        }
        InteractiveContext ctx = (InteractiveContext) o;
        // Uses the same four fields as hashCode, so equal objects hash alike.
        return contextType == ctx.contextType && kind == ctx.kind && resourceSetId == ctx.resourceSetId && Objects.equals(resourceType, ctx.resourceType);
    }


    @Override
    public int hashCode() {
        return Objects.hash(resourceType, contextType, kind, resourceSetId);
    }
}
