/*
 * Finds a path between two grid cells with A* search. A listener decides which cells can be walked
 * on. Open cells sit in a 1-based binary min-heap ordered by f score, and expanded cells go into a
 * growable closed list. Each entry records its parent cell. Once the target appears in the open
 * heap, the route is traced back through parents from the target to the start. A flag blocks
 * reentrant searches, and a finally block always resets the shared buffers.
 */
package com.ea.engine.game;

import com.ea.util.BooleanUtil;
import com.ea.util.CallbackListener;
import com.ea.util.Log;

public class Astar {
    public static final int CALLBACK_CANMOVE = 0;
    /**
     * Each row is {x, y, parentX, parentY, g, f}, where g counts steps from the start and f is g
     * plus the heuristic. Row 0 is never written, so its f stays 0 and stops every sift-up at the
     * root, because f is never negative.
     */
    private int[][] openHeap;
    /**
     * Uses the same six-column layout as openHeap. Rows 1 to closedCount hold expanded cells.
     */
    private int[][] closedList;
    private int openCount; //堆顶元素索引为 1
    private int closedCount; //closedCount实为closedList的长度。索引为0的元素不用
    
    
    /**
     * Set for the duration of AstarMove, so a call made from inside the walkability callback gets
     * null instead of corrupting the shared arrays.
     */
    private boolean searching;
    private static Astar instance;
    
    
    /**
     * Called with CALLBACK_CANMOVE, an int[]{x, y} and this. It must be set before AstarMove.
     */
    private CallbackListener canMoveListener;
    
    /**
     * Lazily creates one shared instance. The constructor is public, so separate instances can
     * still be made.
     */
    public static Astar getInstance() {
        if (instance == null) {
            instance = new Astar();
        }
        return instance;
    }

    public Astar() {
        openHeap =  new int[32][6];
        closedList = new int[64][6];
    }
    
    public void setPointCanMove(CallbackListener listener) {
        canMoveListener = listener;
    }
    
    /**
     * A*寻径
     * @param xStart 起点x
     * @param yStart 起点y
     * @param xTarget 目标x
     * @param yTarget 目标y
     * @return 寻径所得的轨迹数组：[x1,y1],...,[xn,yn]，找不到路径返回null
     */
    public int[][] AstarMove(final int xStart, final int yStart, final int xTarget, final int yTarget) {
        //reentered carefully
        if (searching) {
            return null;
        }
        searching = true;
        try {
            //目标不可达返回null
            if (canMoveListener.callback(CALLBACK_CANMOVE, new int[]{xTarget,yTarget}, this) == BooleanUtil.FALSE_VALUE) {
                // Only an exact FALSE_VALUE rejects the target here, whereas a neighbour is
                // accepted only on an exact TRUE_VALUE.
                return null;
            }
            //起点即目标，路径不含起点，返回空数组
            if (xStart == xTarget && yStart == yTarget) {
                return new int[0][2];
            }
            
            int[] xy;
            int tmp;
            
            // Counters restart at zero, and the arrays are already fresh from the constructor or
            // from the previous finally block.
            openCount = 0;
            closedCount = 0;
            
            // The start gets g 0 and the target coordinates as its parent. That parent is never
            // read, because the trace-back stops on reaching the start.
            pushOpen(xStart, yStart, xTarget, yTarget, 0, heuristic(xStart, yStart, xTarget, yTarget));   
            
            //Begin search
            xy = new int[6];
            while (openCount > 0) {
                //弹出堆顶元素 
                xy[0] = openHeap[1][0];
                xy[1] = openHeap[1][1];
                xy[2] = openHeap[1][2];
                xy[3] = openHeap[1][3];
                xy[4] = openHeap[1][4];
                xy[5] = openHeap[1][5];
                
                //重新生成堆
                if (openCount != 1){ //堆不只有一个元素时
                    // The last row replaces the popped root and is then sifted down.
                    openHeap[1][0] = openHeap[openCount][0];
                    openHeap[1][1] = openHeap[openCount][1];
                    openHeap[1][2] = openHeap[openCount][2];
                    openHeap[1][3] = openHeap[openCount][3];
                    openHeap[1][4] = openHeap[openCount][4];
                    openHeap[1][5] = openHeap[openCount][5];
                    openCount--;
                    int rootIndex = 1;
                    int leftIndex;
                    int rightIndex;
                    // The row sinks while it has children. With two children it swaps with the
                    // smaller f, and on equal f the left child is chosen.
                    while(rootIndex << 1 <= openCount) {
                        leftIndex = rootIndex << 1;
                        rightIndex = (rootIndex << 1) + 1;
                        if (rootIndex << 1 == openCount) {
                            //只有左子树
                            if (openHeap[rootIndex][5] > openHeap[leftIndex][5]){
                                swapOpen(rootIndex, leftIndex);
                            } 
                            break;
                        } else {
                            //既有左子树，也有右子树
                            if (!(openHeap[rootIndex][5] <= openHeap[leftIndex][5] 
                                    && openHeap[rootIndex][5] <= openHeap[rightIndex][5])
                                    ) {
                                //根节点比左右子树节点的f值中的最小值要大
                                leftIndex = openHeap[leftIndex][5] > openHeap[rightIndex][5] ? rightIndex : leftIndex;
                                // Swapping with the smaller child keeps that child no larger than
                                // its new sibling.
                                swapOpen(leftIndex, rootIndex);
                                rootIndex = leftIndex;
                            } else {
                                //满足优先条件，退出循环
                                break;
                            }
                        }
                    }  
                } else {
                    openCount--;
                }
                
                //记录当前为closed
                closedCount++;
                // Rows are written at index closedCount, so the list doubles before that index
                // would fall off the end.
                if (closedCount == closedList.length) {
                    int[][] newArray = new int[closedList.length << 1][6];
                    System.arraycopy(closedList, 0, newArray, 0, closedCount);
                    closedList = newArray;
                }                
                closedList[closedCount][0] = xy[0];
                closedList[closedCount][1] = xy[1];
                closedList[closedCount][2] = xy[2];
                closedList[closedCount][3] = xy[3];
                closedList[closedCount][4] = xy[4];
                closedList[closedCount][5] = xy[5];
                    
                // All eight neighbours are tried, and each step, diagonal or not, adds 1 to g.
                relaxNeighbor(+1,0, xTarget, yTarget, xy);
                relaxNeighbor(-1,0, xTarget, yTarget, xy);
                relaxNeighbor(0,+1, xTarget, yTarget, xy);
                relaxNeighbor(0,-1, xTarget, yTarget, xy);
                relaxNeighbor(+1,-1, xTarget, yTarget, xy);
                relaxNeighbor(+1,+1, xTarget, yTarget, xy);
                relaxNeighbor(-1,+1, xTarget, yTarget, xy);
                relaxNeighbor(-1,-1, xTarget, yTarget, xy);

                //如果目标在open表中则停止搜索
                if ((tmp = findOpen(xTarget, yTarget)) != 0) {
                    // The search ends as soon as the target enters the open heap, not when it is
                    // popped.
                    break;
                }
            }//while
                    
            //if open列表为空，则路径不能到达此特定的位置
            if (openCount == 0) {
                // Reaching here with an empty heap means the loop ran out without meeting the
                // target.
                return null;
            }
            
            //Backward Trach path
            int[][] path = new int[64][2];
            int traceIndex = -1;
            int xTrace = xTarget; //跟踪路径的坐标
            int yTrace = yTarget;
            tmp = 0; //临时变量,索引值
            
            //回溯路径
            do {
                //如果parent为开启结点
                if ((tmp = findOpen(xTrace, yTrace)) != 0) {
                    //生成构成路径的点
                    traceIndex++;
                    if (traceIndex == path.length) {
                        int[][] newPathArray = new int[path.length << 1][2];
                        System.arraycopy(path, 0, newPathArray, 0, traceIndex);
                        path = newPathArray;
                    }
                    // The first row written is always the target, so the path runs from target
                    // back towards the start.
                    path[traceIndex][0] = openHeap[tmp][0];
                    path[traceIndex][1] = openHeap[tmp][1];
                    //将新的Parent作为当前跟踪的点
                    xTrace = openHeap[tmp][2];
                    yTrace = openHeap[tmp][3];
                 }else {
                    if ((tmp = findClosed(xTrace, yTrace)) != 0) {
                        traceIndex++;
                        if (traceIndex == path.length) {
                            int[][] newPathArray = new int[path.length << 1][2];
                            System.arraycopy(path, 0, newPathArray, 0, traceIndex);
                            path = newPathArray;
                        }
                        path[traceIndex][0] = closedList[tmp][0];
                        path[traceIndex][1] = closedList[tmp][1];
                        xTrace = closedList[tmp][2];
                        yTrace = closedList[tmp][3];
                    } else {
                        //如果当前路径的点既不在OPEN结点也不在CLOSED结点
                        continue;
                      }
                }
            } while(xTrace != xStart || yTrace != yStart);
            
            // The result is trimmed to traceIndex + 1 rows and excludes the start. For example,
            // from (0,0) to (2,0) on an open grid, (1,0) is expanded with f 2 and adds (2,0) with
            // parent (1,0). The trace then yields [[2,0],[1,0]].
            int[][] returnPath = new int[traceIndex + 1][2];
            System.arraycopy(path, 0, returnPath, 0, traceIndex + 1);
            return returnPath;
        } catch(Exception e) {
            // Any exception, such as one from a listener that was never set, is logged and turned
            // into a null result.
            Log.error("astar", e);
            return null;
        } finally {
            // This runs on every exit, including the early returns. It drops any grown arrays back
            // to their starting sizes and clears the reentrancy flag.
            openHeap =  new int[32][6];
            closedList = new int[64][6];
            searching = false;
        }
    }

    /**
     * 松弛子
     * @param fr  x偏移量
     * @param fc  y偏移量
     * @param xTarget 目标x
     * @param yTarget 目标y
     * @param xy 当前点坐标
     */
    private void relaxNeighbor(int fr, int fc, int xTarget, int yTarget, int[] xy) {
        int tmp;
        // Both in-grid and obstacle checks are left to the listener, and only an exact TRUE_VALUE
        // admits the cell.
        if (canMoveListener.callback(CALLBACK_CANMOVE, new int[]{xy[0]+fr,xy[1]+fc}, this) == BooleanUtil.TRUE_VALUE) {
            //目标不在Close中
            if (findClosed(xy[0]+fr, xy[1]+fc) == 0) {
                //子节点不在OPEN中
                if ((tmp = findOpen(xy[0]+fr, xy[1]+fc)) == 0) {
                    //记录子节点
                    pushOpen(  xy[0]+fr,  xy[1]+fc,  xy[0],  xy[1], xy[4]+1, xy[4]+1  + heuristic(xy[0]+fr, xy[1]+fc, xTarget, yTarget)  );
                }
                else if(xy[4] + 1 < openHeap[tmp][4]) {
                    // A shorter route reached an open cell, so g, f and parent are rewritten and
                    // the row is moved up the heap.
                    openHeap[tmp][4] = xy[4] + 1;
                    // f is rebuilt from the new g and the unchanged heuristic of that cell.
                    openHeap[tmp][5] = openHeap[tmp][4] + heuristic(openHeap[tmp][0], openHeap[tmp][1], xTarget, yTarget);
                    openHeap[tmp][2]     =  xy[0];
                    openHeap[tmp][3]     =  xy[1];
                    // A lower f can only move the row upward, and the zero f in row 0 ends the
                    // climb at the root.
                    while (openHeap[tmp >> 1][5] > openHeap[tmp][5]) {
                        swapOpen(tmp >> 1, tmp);
                        tmp >>= 1;
                    }
                }
            }
        }
    }

    /**
     * Appends a row at the end of the heap, doubling the storage before index openCount would
     * overflow, and then sifts it up by f.
     */
    private void pushOpen(int i, int j, int xParent, int yParent, int cost, int score) {
        openCount++;
        if (openCount == openHeap.length) {
            int[][] newArray = new int[openHeap.length << 1][6];
            System.arraycopy(openHeap, 0, newArray, 0, openCount);
            openHeap = newArray;
        }
        openHeap[openCount][0] = i;
        openHeap[openCount][1] = j;
        openHeap[openCount][2] = xParent;
        openHeap[openCount][3] = yParent;
        openHeap[openCount][4] = cost;  // 起点到当前点的代价
        openHeap[openCount][5] = score;  // 评分函数值
        
        if (openCount == 1) {
            return;
        }
        
        //重新构造堆
        int currentCount = openCount;
        int parentCount = currentCount / 2;
        // Compares against parent currentCount / 2. At the root this reaches row 0, whose f of 0
        // ends the loop.
        while(openHeap[parentCount][5] > openHeap[currentCount][5]) {
            swapOpen(parentCount, currentCount);
            currentCount = parentCount;
            parentCount = currentCount / 2;
        }
    }

    /**
     * Uses Manhattan distance, so from (0,0) to (3,-2) the estimate is 3 + 2 = 5.
     */
    private static int heuristic(int xStart, int yStart, int xTarget, int yTarget) {
        return Math.abs(xTarget - xStart) + Math.abs(yTarget - yStart);
    }
    
    /**
     * Exchanges all six columns, so coordinates, parent, g and f move together.
     */
    private void swapOpen(int parentCount, int currentCount) {
        int swapTmp;
        swapTmp = openHeap[parentCount][0];
        openHeap[parentCount][0] = openHeap[currentCount][0];
        openHeap[currentCount][0] = swapTmp;
        swapTmp = openHeap[parentCount][1];
        openHeap[parentCount][1] = openHeap[currentCount][1];
        openHeap[currentCount][1] = swapTmp;
        swapTmp = openHeap[parentCount][2];
        openHeap[parentCount][2] = openHeap[currentCount][2];
        openHeap[currentCount][2] = swapTmp;
        swapTmp = openHeap[parentCount][3];
        openHeap[parentCount][3] = openHeap[currentCount][3];
        openHeap[currentCount][3] = swapTmp;
        swapTmp = openHeap[parentCount][4];
        openHeap[parentCount][4] = openHeap[currentCount][4];
        openHeap[currentCount][4] = swapTmp;
        swapTmp = openHeap[parentCount][5];
        openHeap[parentCount][5] = openHeap[currentCount][5];
        openHeap[currentCount][5] = swapTmp;
    }

    /**
     * Scans heap rows linearly. Returning 0 means not found, which works because row 0 never holds
     * a cell.
     */
    private int findOpen(int xOpen, int yOpen) {
        for (int i=1; i<=openCount; i++) {
            if (openHeap[i][0]==xOpen && openHeap[i][1]==yOpen) {
                return i;
            }
        }
        return 0;
    }
    
    /**
     * Scans closed rows linearly in the same way as findOpen, with 0 meaning not found.
     */
    private int findClosed(int xClose, int yClose) {
        for (int i=1; i<=closedCount; i++) {
            if (closedList[i][0]==xClose && closedList[i][1]==yClose) {
                return i;
            }
        }
        return 0;
    }
}
