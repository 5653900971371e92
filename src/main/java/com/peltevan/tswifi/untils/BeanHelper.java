/*
 * Splits a whole-number total at random among a number of people and returns one Integer share per
 * person, in order.
 */
package com.peltevan.tswifi.untils;

import java.util.ArrayList;
import java.util.List;

public class BeanHelper {
    public static List getSharebeans(int totalMoney, int totalPeople) {
        int goal = totalMoney;
        int min = 1;
        List shares = new ArrayList();
        // 单独处理只有一个人的情况
        if (totalPeople == 1) {
            shares.add(goal);

        } else {
            // 本轮可分配的上限
            int remain;
            // 下一个人拿到的数量
            int nextMoney;
            // 本轮上限的分母
            int chanceLeft;

            int count = 0;

            // Every share is 1, for example 3 among 3 gives [1, 1, 1].
            if (totalMoney == totalPeople) {
                // 如果最后剩下的钱，和人数相同的时候，就只能每个人都是"1"
                for (int i = 1; i <= totalPeople; i++) {
                    shares.add(1);
                    goal -= 1;
                    System.out.println("第" + i + "个人拿到1剩下" + goal);
                }
            }
            else {
                // Each pass keeps 1 for each person still waiting and then picks at random. The
                // last person takes whatever goal still holds.
                for (int i = 1; i < totalPeople; i++) {
                    // 给剩下的人每人至少留出min
                    remain = goal - (totalPeople - i) * min;
                    chanceLeft = (totalPeople - i) / 2;
                    if (totalPeople - i <= 2) {
                        chanceLeft = totalPeople - i;
                    }

                    // 保证能被分完
                    nextMoney = remain / chanceLeft;
                    // 转化为分
                    nextMoney = nextMoney * 100;
                    // 保证在1分最小
                    int temp = nextMoney - 100 + 1;
                    // 随机取
                    count = (int) (100 + Math.random() * (temp));

                    count = count / 100;
                    // When remain / chanceLeft is 0, temp is negative and count/100 can drop to 0,
                    // so it is raised to the floor of 1.
                    if (count == 0) {
                        count = 1;
                    }
                    goal -= count;
                    shares.add(count);
                    System.out.println("第" + i + "个人拿到" + count + "剩下"
                            + goal);
                    if (i + 1 == totalPeople) {
                        shares.add(goal);
                        System.out.println("第" + (i + 1) + "个人拿到" + goal + "剩下" + 0);
                    }
                }
            }
        }
        return shares;
    }
}
