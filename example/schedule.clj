;; Does the host's part: starts an in-memory Quartz scheduler, schedules the job class with two
;; options maps, lets the jobs run a moment, then shuts the scheduler down.
(import '(org.quartz JobBuilder JobDataMap SimpleScheduleBuilder TriggerBuilder)
        '(org.quartz.impl StdSchedulerFactory))

(def scheduler (doto (StdSchedulerFactory/getDefaultScheduler) (.start)))

(defn schedule [name options]
  (.scheduleJob scheduler
                (-> (JobBuilder/newJob galvotor.trapperkeeper.services.scheduler.job)
                    (.withIdentity name)
                    (.usingJobData (JobDataMap. {"options" options}))
                    (.build))
                (-> (TriggerBuilder/newTrigger) (.startNow) (.build))))

(def counter (atom 0))
(schedule "counter" {:fn #(println "counter:" (swap! counter inc)) :fixed-delay 200})
(schedule "once" {:fn #(println "one-shot job ran once")})

(Thread/sleep 1000)
(.shutdown scheduler true)
(println "scheduler shut down; the counter reached" @counter)
